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
}
