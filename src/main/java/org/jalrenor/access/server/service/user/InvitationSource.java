package org.jalrenor.access.server.service.user;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an InvitationSource enum with allowed values i.e: cli, ui, jpms.
 */
public enum InvitationSource {
    CLI("cli"),
    UI("ui"),
    JPMS("jpms");

    private final String value;

    /**
     * Uses the UsersServiceImpl logger, so these messages appear under that class's logger name.
     */
    private static final Logger log  = LoggerFactory.getLogger(UsersServiceImpl.class);

    InvitationSource(String value){
        this.value = value;
    }

    /**
     * Returns the value of the respective InvitationSource enum.
     *
     * @return value - for example: "ui".
     */
    public String value(){
        return value;
    }

    /**
     * Checks if given string equals to one of the invitation sources.
     * If not - throws exception.
     *
     * @param source - non-case sensitive
     */
    public static void assertInvitationSourceExists(final String source){

        // null is rejected, while an empty string is allowed here.
        if (source == null) {
            log.debug("Source 'null' doesn't exist in the approval invitations sources list.");
            throw new UnsupportedInvitationSource("Unsupported invitation source: null");
        }

        // Only the exact empty string passes here. A whitespace-only value goes on to matching and
        // is rejected.
        if (source.equals("")){
            return;
        }

        // Lowercased with the default locale and compared to the lowercase values, so "UI" and
        // "Ui" both match "ui".
        String sourceLowerCase = source.toLowerCase();
        for (InvitationSource srcEnum : values()) {
            if (sourceLowerCase.equals(srcEnum.value)){
                return;
            }
        }

        log.debug("Source [{}] doesn't exist in the approval invitations sources list.", sourceLowerCase);
        throw new UnsupportedInvitationSource(String.format("Unsupported invitation source: %s", sourceLowerCase));
    }
}
