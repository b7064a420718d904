package unnamed;

import android.os.Environment;

import java.io.File;

/**
 * Where a conversation's voice message lives: <external>/TalkBox/AccountData<account>/Voices/
 * <GP<group> or P<contact>>/<msg_id>.ilbc when stored on external storage (storage_type 0),
 * else the same under the app's files folder.
 */
public class AudioUrlResolver {

    public static String resolve(Session session, ChatConversation message) {
        ChatSession chat = message.getSession();
        String folder = (chat.isGroup() ? "GP" : "P") + chat.getTarget().getId();
        File root = message.getStorageType() == 0
            ? new File(Environment.getExternalStorageDirectory(), "TalkBox")
            : AppGlobals.appContext.getFilesDir();
        return new File(root, "AccountData" + session.getAccountId() + "/Voices/" + folder + "/"
            + message.getServerId() + ".ilbc").getPath();
    }

    /** <root>/AccountData<account>/<kind>/<GP<group> or P<contact>>/<msg_id><ext>, as resolve. */
    private static File mediaFile(Session session, ChatConversation message, String kind,
        String ext) {
        ChatSession chat = message.getSession();
        String folder = (chat.isGroup() ? "GP" : "P") + chat.getTarget().getId();
        File root = message.getStorageType() == 0
            ? new File(Environment.getExternalStorageDirectory(), "TalkBox")
            : AppGlobals.appContext.getFilesDir();
        return new File(root, "AccountData" + session.getAccountId() + "/" + kind + "/" + folder
            + "/" + message.getServerId() + ext);
    }

    /** The image file of a sent image: the kept copy while it is on its way, then its place. */
    public static File getImageFile(Session session, SentMessage message) {
        String temp = message.getTempFile();
        if (temp != null && temp.length() > 0 && new File(temp).exists()) {
            return new File(temp);
        }
        return mediaFile(session, message, "Images", ".jpg");
    }

    /** The image of a message as kept on this device, or null when it is not there. */
    public static File getCachedFile(Session session, ChatConversation message) {
        String temp = message.getTempFile();
        if (temp != null && temp.length() > 0 && new File(temp).exists()) {
            return new File(temp);
        }
        File file = mediaFile(session, message, "Images", ".jpg");
        return file.exists() ? file : null;
    }

    /** Where a downloaded image of the message is kept; the folders are made. */
    public static String getSavePath(Session session, ChatSession chat,
        ChatConversation message) {
        File file = mediaFile(session, message, "Images", ".jpg");
        file.getParentFile().mkdirs();
        return file.getPath();
    }
}
