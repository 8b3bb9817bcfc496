package br.com.zaltania.player;

public final class AssetStore$Collection$$ExternalSyntheticRecord0 {
    /**
     * Pairs values with the semicolon-separated names by position, e.g. "Snapshot[a=1, b=2]".
     */
    public static String toStringOf(Object[] values, Class recordClass, String recordFields) {
        String[] fields;
        // "".split(";") returns one empty name, so without this check an empty list would print a
        // stray "=value" entry.
        if (recordFields.length() == 0) {
            fields = new String[0];
        } else {
            fields = recordFields.split(";");
        }

        StringBuilder stringBuilder = new StringBuilder(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < fields.length; ++i) {
            final String field = fields[i];
            stringBuilder.append(field).append("=").append(values[i]);
            if (i != fields.length - 1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.append("]").toString();
    }
}
