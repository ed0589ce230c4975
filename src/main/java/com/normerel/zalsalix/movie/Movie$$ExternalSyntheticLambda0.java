/*
 * Supplies one object, chosen by the byte given to the constructor. The choices are an empty list,
 * values taken from three other classes, one of several zip extra-field objects from Commons
 * Compress, or a pair made of a false flag and an 8192-byte buffer. The extra fields and the
 * buffer are built fresh on each call to get.
 */
package com.normerel.zalsalix.movie;

import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.util.FileReadChannel;
import com.normerel.zalsalix.util.StreamBytes;

import java.util.Collections;
import java.util.function.Supplier;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.zip.AsiExtraField;
import org.apache.commons.compress.archivers.zip.JarMarker;
import org.apache.commons.compress.archivers.zip.ResourceAlignmentExtraField;
import org.apache.commons.compress.archivers.zip.UnicodeCommentExtraField;
import org.apache.commons.compress.archivers.zip.UnicodePathExtraField;
import org.apache.commons.compress.archivers.zip.X000A_NTFS;
import org.apache.commons.compress.archivers.zip.X0014_X509Certificates;
import org.apache.commons.compress.archivers.zip.X0017_StrongEncryptionHeader;
import org.apache.commons.compress.archivers.zip.X5455_ExtendedTimestamp;
import org.apache.commons.compress.archivers.zip.X7875_NewUnix;
import org.apache.commons.compress.archivers.zip.Zip64ExtendedInformationExtraField;
import org.apache.commons.io.IOUtils;

public final /* synthetic */ class Movie$$ExternalSyntheticLambda0 implements Supplier {
    /**
     * Chooses the branch of get and stays fixed for the life of the object.
     */
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ Movie$$ExternalSyntheticLambda0(byte b) {
        this.$r8$classId = b;
    }

    public final Object get() {
        // Ids 0 to 17 each have their own branch; every other id falls to the default.
        switch (this.$r8$classId) {
            case 0:
                return Collections.emptyList();
            case 1:
                return TouchInputRouter.$r8$lambda$UTponk9fDhkC5QDzGFBWsuuOQnE();
            case 2:
                return FileReadChannel.$r8$lambda$xPM3oYWcsmooQwrQzqjWRuxlvE8();
            case 3:
                return StreamBytes.$r8$lambda$2YooImd3mO34qOQohwM_kxs_Rms();
            case 4:
                // The link is set to empty and a new CRC32 is attached before the field is handed
                // out.
                AsiExtraField asiExtraField = new AsiExtraField();
                asiExtraField.link = "";
                asiExtraField.crc = new CRC32();
                return asiExtraField;
            case 5:
                return new Zip64ExtendedInformationExtraField();
            case 6:
                return new X000A_NTFS();
            case 7:
                // Cases 7, 8, 9 and 11 build the same class, each with its own header id and a
                // matching byte from 0 to 3.
                return new X0014_X509Certificates(X0014_X509Certificates.HEADER_ID, (byte) 0);
            case 8:
                return new X0014_X509Certificates(X0014_X509Certificates.HEADER_ID$1, (byte) 1);
            case 9:
                return new X0014_X509Certificates(X0014_X509Certificates.HEADER_ID$2, (byte) 2);
            case 10:
                return new X0017_StrongEncryptionHeader(X0017_StrongEncryptionHeader.HEADER_ID);
            case 11:
                return new X0014_X509Certificates(X0014_X509Certificates.HEADER_ID$3, (byte) 3);
            case 12:
                return new ResourceAlignmentExtraField();
            case 13:
                return new X5455_ExtendedTimestamp();
            case 14:
                // The version is set to 1, and both the user and group ids are set to the
                // ONE_THOUSAND constant.
                X7875_NewUnix x7875_NewUnix = new X7875_NewUnix();
                x7875_NewUnix.version = 1;
                x7875_NewUnix.gid = x7875_NewUnix.uid = X7875_NewUnix.ONE_THOUSAND;
                return x7875_NewUnix;
            case 15:
                return new JarMarker();
            case 16:
                return new UnicodePathExtraField();
            case 17:
                return new UnicodeCommentExtraField();
            default:
                byte[] empty = IOUtils.EMPTY_BYTE_ARRAY;
                // A new buffer is made on each call, so callers never share it.
                return new Object[]{Boolean.FALSE, new byte[8192]};
        }
    }
}
