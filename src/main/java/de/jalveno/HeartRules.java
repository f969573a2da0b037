/*
 * Validated heart limits plus the arithmetic HeartService uses to clamp, add and remove hearts and
 * to decide whether a death costs hearts.
 */
package de.jalveno;

public record HeartRules(int minimum, int maximum) {
    public HeartRules {
        if (minimum < 1 || maximum < minimum) throw new IllegalArgumentException("Invalid heart limits");
    }

    public int clampLiving(int hearts) { return Math.max(minimum, Math.min(maximum, hearts)); }
    /**
     * The sum is computed as a long so a large current plus amount cannot overflow before it is
     * capped; negative amounts add nothing.
     */
    public int add(int current, int amount) { return (int) Math.min(maximum, (long) current + Math.max(0, amount)); }
    public int removeOrEliminate(int current, int amount) {
        int result = current - Math.max(0, amount);
        // 0 signals elimination, e.g. minimum 1, current 2, amount 3 gives -1, so 0.
        return result < minimum ? 0 : result;
    }
    public boolean losesHeartOnDeath(boolean killedByPlayer, boolean loseOnNonPlayerDeath) {
        return killedByPlayer || loseOnNonPlayerDeath;
    }
}
