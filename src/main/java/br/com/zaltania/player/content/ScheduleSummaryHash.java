/*
 * Combines two counts and a long into one hash code, multiplying by 31.
 */
package br.com.zaltania.player.content;

public final class ScheduleSummaryHash {
    public static int hash(int layoutCount, int overlayCount, long defaultLayoutId) {
        return (layoutCount * 31 + overlayCount) * 31 + Long.hashCode(defaultLayoutId);
    }
}
