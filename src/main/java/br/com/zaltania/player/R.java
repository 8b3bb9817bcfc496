package br.com.zaltania.player;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int zaltania_banner = 2131034212;
        public static int zaltania_icon = 2131034213;

        private drawable() {
        }
    }

    public static final class layout {
        public static int zaltania_video_surface = 2131296275;
        public static int zaltania_video_texture = 2131296276;

        private layout() {
        }
    }

    public static final class xml {
        public static int player_data_extraction = 2131623936;

        private xml() {
        }
    }
}
