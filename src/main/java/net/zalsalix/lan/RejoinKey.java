package net.zalsalix.lan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.StandardCopyOption;

/**
 * The rejoin credential as the player's machine stores it between
 * sessions, in a small text file of the form "gameid:token[@host]".
 */
public final class RejoinKey {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /** The game this credential was issued for. */
    public final long gameId;
    /** The 16 token bytes; a private copy. */
    public final byte[] token;
    /**
     * Where the game can be rejoined, or null when no host was given or it
     * is longer than 64 characters.
     */
    public final String host;

    public RejoinKey(long gameId, byte[] token, String host) {
        if (token.length != 16) {
            throw new IllegalArgumentException("token must be 16 bytes");
        }
        this.gameId = gameId;
        this.token = token.clone();
        this.host = host == null || host.isEmpty() || host.length() > 64 ? null : host;
    }

    /** Loads the credential, or returns null when none is usable. */
    public static RejoinKey load(File file) {
        try {
            if (!file.isFile() || file.length() > 256) {
                return null;
            }
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), UTF8);
            return parse(text);
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores the credential by writing a temp file and moving it over the target. */
    public final void save(File file) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        StringBuilder line = new StringBuilder();
        line.append(Long.toHexString(gameId)).append(':');
        for (byte b : token) {
            line.append(Character.forDigit((b >> 4) & 0xF, 16));
            line.append(Character.forDigit(b & 0xF, 16));
        }
        if (host != null) {
            line.append('@').append(host);
        }
        java.nio.file.Files.write(tmp.toPath(), line.toString().getBytes(UTF8));
        java.nio.file.Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes a stored credential; a file that is not there is no error. */
    public static void delete(File file) {
        file.delete();
    }

    /** Parses the stored text form, or returns null on any malformation. */
    public static RejoinKey parse(String text) {
        text = text.trim();
        String host = null;
        // An optional host rides after the credential ("gameid:token@host");
        // the first '@' splits it off.
        int at = text.indexOf('@');
        if (at >= 0) {
            host = text.substring(at + 1);
            text = text.substring(0, at);
        }
        int colon = text.indexOf(':');
        if (colon < 1 || text.length() - colon - 1 != 32) {
            return null;
        }
        try {
            long gameId = Long.parseUnsignedLong(text.substring(0, colon), 16);
            byte[] token = new byte[16];
            for (int i = 0; i < 16; i++) {
                int hi = Character.digit(text.charAt(colon + 1 + 2 * i), 16);
                int lo = Character.digit(text.charAt(colon + 2 + 2 * i), 16);
                if (hi < 0 || lo < 0) {
                    return null;
                }
                token[i] = (byte) ((hi << 4) | lo);
            }
            return new RejoinKey(gameId, token, host);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
