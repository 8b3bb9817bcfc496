package br.com.zaltania.player;

record PlayerStatus(String message, boolean authorized, int xmdsVersion, String xmr,
        long lastContact, long lastCollection, long nextCollection, int required, int cached,
        int pending, int layouts, int overlays, long defaultLayout, long stats, long logs,
        long freeBytes, String aggregation, boolean statsEnabled, String lastError) {

    /**
     * These four values start at -1 rather than 0, so they differ from a real zero.
     */
    static PlayerStatus initial(String message) {
        return new PlayerStatus(message, false, 0, "", 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1,
                "", false, "");
    }
}
