package kd.bos.fileservice;

/**
 * Stand-in for the platform's file service module. The attachment storage counts as the default
 * one unless the setting fileservice.attachment.default is "false".
 */
public class FileServiceFactory {
    private static final FileService attachmentFileService = new FileService();

    public static boolean isDefaultAttachmentFileStorageClass() {
        return Boolean.parseBoolean(System.getProperty("fileservice.attachment.default", "true"));
    }

    public static FileService getAttachmentFileService() {
        return attachmentFileService;
    }
}
