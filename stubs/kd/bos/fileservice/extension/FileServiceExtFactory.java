package kd.bos.fileservice.extension;

/**
 * Stand-in for the platform's file service extension module: an attachment file service extension
 * counts as present when the setting fileservice.attachment.ext is "true".
 */
public class FileServiceExtFactory {

    public static boolean hasAttachFileServiceExt() {
        return Boolean.getBoolean("fileservice.attachment.ext");
    }
}
