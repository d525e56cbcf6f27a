/*
 * Builds a counted pattern from a character class and keeps the compiled pattern in step with the
 * count by overriding setTimes.
 */
package org.jalrenor.access.server.security.policy.buildingblock;

public abstract class TimesRegexPasswordPolicy extends RegexPasswordPolicy {

    private String baseRegex = "[]";

    TimesRegexPasswordPolicy(String baseRegex, int times) {
        this.baseRegex = baseRegex;
        setTimes(times);
    }

    TimesRegexPasswordPolicy() {
    }

    private String timesToRegex(int times) {
        // For example, "[0-9]" with 3 gives "([0-9].*){3}", which finds a match in "a1b2c3" but
        // not in "a1b2". With {0} it matches the empty string, so every password passes.
        return "(" + baseRegex + ".*){" + times + "}";
    }

    @Override
    public void setArgument(String arg) {

        try {
            setTimes(Integer.parseInt(arg));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Password policy: Argument of " + getType() + " must be a number. Got " + arg);
        }
    }

    @Override
    public void setTimes(int times) {
        super.setTimes(times);
        // Recompiling here keeps the pattern in line with the new count; without this step it
        // would still require the previous number.
        setRegex(timesToRegex(times));
    }
}
