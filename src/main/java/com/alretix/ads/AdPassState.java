/*
 * Tracks rewarded-ad counts per day and a pass window measured in milliseconds, and round-trips
 * them through an eight-field, semicolon-separated string tagged "v1". parse returns null for any
 * malformed or out-of-range text, and serialize writes the same fields in the same order. reserve
 * first calls refresh with the current time and day key, then checks the shared daily limit and
 * the slot's own limit and records the ad. canUse answers the same question without refreshing or
 * changing anything.
 */
package com.alretix.ads;

/**
 * Daily counters for the rewarded ad slots and the pass time window, stored as a versioned string.
 */
final class AdPassState {
    static final int DAILY_LIMIT = 10;
    static final int SLOT_LIMIT = 20;
    /**
     * Each pass reservation adds this much time, 30 minutes, to the pass window.
     */
    static final long PASS_MS = 30L * 60L * 1000L;
    /**
     * Upper bound, 2 hours, on how far ahead of now the pass window may reach.
     */
    static final long PASS_CAP_MS = 2L * 60L * 60L * 1000L;
    /**
     * Backward clock moves smaller than this, 2 minutes, are tolerated by refresh.
     */
    static final long CLOCK_ROLLBACK_MS = 2L * 60L * 1000L;

    enum AdSlot {
        PASS, SLOT_PROJECTILE, SLOT_TARGET, EXPORT;

        static AdSlot fromKey(String key) {
            if (key == null) return null;
            switch (key) {
                case "pass": return PASS;
                case "slot:projectile": return SLOT_PROJECTILE;
                case "slot:target": return SLOT_TARGET;
                case "export": return EXPORT;
                default: return null;
            }
        }
    }

    long cooldownUntil;
    long lastSeen;
    int lastDay;
    int shownToday;
    int projectileCount;
    int targetCount;
    int exportCount;

    static AdPassState parse(String raw) {
        if (raw == null) return null;
        // The -1 limit keeps trailing empty fields, so a text ending in ";" still splits into
        // eight parts and then fails to parse instead of being miscounted.
        String[] parts = raw.split(";", -1);
        if (parts.length != 8 || !"v1".equals(parts[0])) return null;
        try {
            AdPassState s = new AdPassState();
            s.cooldownUntil = Long.parseLong(parts[1]);
            s.lastSeen = Long.parseLong(parts[2]);
            s.lastDay = Integer.parseInt(parts[3]);
            s.shownToday = Integer.parseInt(parts[4]);
            s.projectileCount = Integer.parseInt(parts[5]);
            s.targetCount = Integer.parseInt(parts[6]);
            s.exportCount = Integer.parseInt(parts[7]);
            // Rejects negative values and counts above their limits, so a parsed state always
            // satisfies the ranges reserve relies on.
            if (s.cooldownUntil < 0 || s.lastSeen < 0 || s.lastDay < 0
                    || s.shownToday < 0 || s.shownToday > DAILY_LIMIT
                    || s.projectileCount < 0 || s.projectileCount > SLOT_LIMIT
                    || s.targetCount < 0 || s.targetCount > SLOT_LIMIT
                    || s.exportCount < 0 || s.exportCount > SLOT_LIMIT) {
                return null;
            }
            return s;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    int remainingToday() {
        return Math.max(0, DAILY_LIMIT - shownToday);
    }

    long cooldownRemaining(long now) {
        // Clamps a window stored too far ahead: with cooldownUntil three hours past now, this
        // returns two hours.
        return cooldownUntil <= now ? 0 : Math.min(cooldownUntil - now, PASS_CAP_MS);
    }

    boolean canUse(AdSlot slot, long now) {
        if (slot == null || remainingToday() <= 0) return false;
        switch (slot) {
            // A pass fits only if the added 30 minutes stay within the cap: 90 minutes left gives
            // 120 and is allowed, 95 gives 125 and is refused.
            case PASS: return cooldownRemaining(now) + PASS_MS <= PASS_CAP_MS;
            case SLOT_PROJECTILE: return projectileCount < SLOT_LIMIT;
            case SLOT_TARGET: return targetCount < SLOT_LIMIT;
            case EXPORT: return exportCount < SLOT_LIMIT;
            default: return false;
        }
    }

    boolean reserve(AdSlot slot, long now, int day) {
        refresh(now, day);
        if (slot == null || remainingToday() <= 0) return false;
        switch (slot) {
            // An expired window restarts at now plus 30 minutes; with 100 minutes left the sum of
            // 130 is clamped to now plus 120.
            case PASS: cooldownUntil = Math.min(Math.max(cooldownUntil, now) + PASS_MS, now + PASS_CAP_MS); break;
            case SLOT_PROJECTILE:
                if (projectileCount >= SLOT_LIMIT) return false;
                projectileCount++;
                break;
            case SLOT_TARGET:
                if (targetCount >= SLOT_LIMIT) return false;
                targetCount++;
                break;
            case EXPORT:
                if (exportCount >= SLOT_LIMIT) return false;
                exportCount++;
                break;
            default: return false;
        }
        // Every slot kind counts toward the single DAILY_LIMIT.
        shownToday++;
        return true;
    }

    /**
     * Spends one earned export without touching shownToday, so the daily count is unaffected.
     */
    boolean consumeExport() {
        if (exportCount <= 0) return false;
        exportCount--;
        return true;
    }

    boolean refresh(long now, int day) {
        boolean changed = false;
        // A clock more than 2 minutes behind lastSeen clears the pass window; lastSeen > 0 exempts
        // a fresh state.
        if (lastSeen > 0 && now < lastSeen - CLOCK_ROLLBACK_MS) {
            cooldownUntil = 0;
            lastSeen = now;
            changed = true;
        } else if (now > lastSeen) {
            lastSeen = now;
            changed = true;
        }
        // Only a higher day key resets shownToday; the per-slot counts carry over across days.
        if (day > lastDay) {
            lastDay = day;
            shownToday = 0;
            changed = true;
        }
        return changed;
    }

    String serialize() {
        // Field order must match the indices read in parse.
        return "v1;" + cooldownUntil + ";" + lastSeen + ";" + lastDay + ";" + shownToday
                + ";" + projectileCount + ";" + targetCount + ";" + exportCount;
    }
}
