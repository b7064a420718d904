package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torvedor.talkbox.view.CurveMenu;
import com.torvedor.talkbox.view.HoldToTalkButton;
import com.torvedor.talkbox.view.LinearLayoutThatDetectsSoftKeyboard;
import com.torvedor.talkbox.view.ProfileImageView;
import com.torvedor.talkbox.view.PullToRefreshListView;
import com.torvedor.talkbox.view.VoiceBubble;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioConfig;
import unnamed.AudioPlayer;
import unnamed.AudioUrlResolver;
import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.ChatConversation;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.Session;

public class ChatActivity extends TalkBoxActivity implements LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener
{
    public static final String EXTRA_TALKBOX_ID = "TBID";
    public static final String EXTRA_SHARE_INAPP_OPTION = "share_via_inapp_share_option";
    private static final int DIALOG_ALERT_INFO = 0;
    private static final int DIALOG_OFFLINE = 1;
    private static final float SWIPE_THRESHOLD = 5f;
    public static final int REQUEST_CODE = -869195487;
    public static final short MAX_ITEMS = 24;
    private static final int GEOTAG_ICON_WIDTH;
    private static final int AVATAR_LEFT_MARGIN;
    private static int defaultMode;
    private static final int ICON_MARGIN;
    
    private Session appState;
    private ChatSession conversation;
    private MessageItem activeVoiceItem = null;
    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper.
     */
    private Handler playbackHandler = new Handler();
    private TextView titleView;
    private PullToRefreshListView messageList;
    private MessageAdapter messageAdapter;
    private ArrayList messageItems;
    private String copyText;
    private ChatConversation selectedMessage;


    class MessageItem2 extends ChatItem
    {
        private ChatConversation message;
        private String sender;
        
        public MessageItem2(ChatConversation message)
        {
            super(2);
            this.message = message;
            ChatSession album = message.getSession();
            // The sender stays null when the message has no session.
            if(album != null)
            {
                this.sender = album.getName();
            }
        }
    }
    
    class NoticeItem extends ChatItem
    {
        private ChatConversation conversation;
        
        public NoticeItem(ChatConversation conversation)
        {
            super(3);
            this.conversation = conversation;
        }
    }

    class MessageItem extends ChatItem
    {
        private ChatConversation message;
        private boolean isStreamable;
        private boolean needsRedraw;
        private boolean isPlaying;
        private boolean autoResume;
        private AudioPlayer player;
        private AudioPlayer.PlaybackType playbackType;
        private MessageView msgView;
        
        public MessageItem(ChatConversation message)
        {
            super(1);
            this.message = message;
            isStreamable = message instanceof ChatMessage;
        }
        
        private void preparePlayer(String path)
        {
            Logger.info("Audio path : " + path);
            player = new AudioPlayer(getApplicationContext(), path, AudioConfig.DEFAULT, AudioPlayer.PlayerMode.STREAMING, new AudioPlayer.CompletionListener()
                    {

                        @Override
                        public void onComplete()
                        {
                            // Stop first: stopPlayback clears activeVoiceItem, and the check below
                            // needs it null before auto-advancing. Auto-advance happens only when
                            // this item itself was started by auto-resume, nothing else is playing
                            // and no recording is running.
                            if(isPlaying == true)
                            {
                                stopPlayback();
                                if(autoResume == true)
                                {
                                    // Chains through unread voice messages. Each auto-started item
                                    // passes autoResume=true, so playback keeps moving forward
                                    // until no unread normal voice message is left.
                                    MessageItem nextItem = findNextVoiceItem(MessageItem.this);
                                    if(nextItem != null && activeVoiceItem == null && isRecording == false)
                                    {
                                        nextItem.startPlayback(true);
                                    }
                                }
                            }
                        }
                    });
        }

        private boolean playFromStart()
        {
            return startPlayback(false); 
        }
        
        private synchronized boolean startPlayback(boolean autoResumed)
        {
            if(isPlaying == false)
            {
                String voiceUrl = AudioUrlResolver.resolve(appState, message);

                // Returns false, with a toast, when the resolved file is missing. It also returns
                // false without any message when already playing or when the player fails to
                // start.
                if(FileUtils.exists(new File(voiceUrl)) == true)
                {
                    preparePlayer(voiceUrl);
                    // Select mode plays through the voice-call stream type, otherwise through the
                    // music stream.
                    playbackType = inSelectMode ? AudioPlayer.PlaybackType.VOICE_CALL : AudioPlayer.PlaybackType.MUSIC;
                    if(player.start(playbackType) == true)
                    {
                        isPlaying = true;
                        activeVoiceItem = MessageItem.this;
                        autoResume = autoResumed;
                        if(isStreamable == true)
                        {
                            ChatMessage streamableMsg = (ChatMessage) message;
                            // Only streamable messages are ChatMessage instances. The cast relies
                            // on isStreamable being set from that instanceof check.
                            if(streamableMsg.isRead() == false)
                                streamableMsg.markRead();
                        }
                        needsRedraw = true;
                        notifyAndScroll(false); // REDRAW

                        return true;
                    }
                }
                else
                {
                    Toast.makeText(getAllaRa(), R.string.Alert_Voice_Not_Found, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
        
        private synchronized void stopPlayback()
        {
            if(isPlaying == true)
            {
                isPlaying = false;
                activeVoiceItem = null;
                player.release();
                player = null;
                // A removed item has index -1, which lies outside the visible range, so it is not
                // redrawn.
                int first = messageList.getFirstVisiblePosition();
                int last = messageList.getLastVisiblePosition();
                int index = messageItems.indexOf(MessageItem.this);
                // Only a visible row needs a redraw. Off-screen items have their flag cleared and
                // are refreshed when scrolled back into view.
                if(index >= first && index <= last)
                {
                    needsRedraw = true;                   
                    notifyAndScroll(false); // REDRAW
                }
                else
                {
                    needsRedraw = false;
                }
            }
        }
        
        private synchronized void setPlaybackType(AudioPlayer.PlaybackType type)
        {
            // Switching stream type needs a restart of the player. Nothing happens when idle or
            // when the type is unchanged.
            if(isPlaying == true && type != playbackType)
            {
                player.release();
                playbackType = type;
                player.start(type);
            }
        }
        
    }

    private void notifyAndScroll(boolean showLastItem)
    {
        messageAdapter.notifyDataSetChanged();

        if(showLastItem == true)
        {
            // Delayed by 300 ms so the list has laid out the new data before it jumps. The target
            // position equals the item count, which places the newest message in view.
            playbackHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageList.setSelection(messageItems.size());
                        }

                    }, 300);
        }
    }

    private MessageItem findNextVoiceItem(MessageItem item)
    {
        int index = messageItems.indexOf(item);
        if(index != -1)
        {
            // Searches forward only, from the row after the given item. Returns null when the item
            // is not in the list.
            for(int i = index + 1; i < messageItems.size(); i++)
            {
                ChatItem next = (ChatItem) messageItems.get(i);
                if(next.getType() == 1)
                {
                    MessageItem nextItem = (MessageItem) next;
                    // The cast is valid because isStreamable is true only for ChatMessage
                    // instances.
                    if(nextItem.isStreamable == true && nextItem.message.getMessageType() == ChatConversation.MessageType.NORMAL && ((ChatMessage) nextItem.message).isRead() == false)
                    {
                        return nextItem;
                    }
                }
            }
        }
        return null;
    }
    
    abstract class ChatItem
    {
        private int type;
        
        public ChatItem(int type)
        {
            this.type = type;
        }
        
        public int getType()
        {
            return type;
        }
    }
    
    
    class LoadOlderMessagesTask extends AsyncTask<Void, Void, ArrayList>
    {

        public LoadOlderMessagesTask()
        {
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected ArrayList doInBackground(Void... params)
        {
            try
            {
                // The fixed 500 ms pause runs off the UI thread. An interrupt just ends the pause
                // early.
                Thread.sleep(500);
            }
            catch(InterruptedException e)
            {
            }

            return buildMessageItems();
        }

        @Override
        protected void onPostExecute(ArrayList results)
        {
            appendMessages(results);
        }

        protected void appendMessages(ArrayList results)
        {
            if(results != null)
                messageItems.addAll(0, results);

            messageAdapter.notifyDataSetChanged();
            messageList.setHasMore(hasMoreMessages());
            // Older items were inserted at index 0, so selecting results.size() keeps the
            // previously first row in place. With 10 items loaded, position 10 is the row that was
            // at position 0 before.
            messageList.setSelection(results.size());
        }
    }

    class PhoneStateReceiver extends BroadcastReceiver
    {
        private PhoneStateReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Stop recording and playback when a call comes in
            if(intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                if(isRecording == true)
                {
                    stopRecording();
                }

                if(activeVoiceItem != null)
                {
                    activeVoiceItem.stopPlayback();
                }
            }
        }
    }

    class GroupListAdapter extends BaseAdapter
    {

        private GroupListAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return groupMembers.size();
        }

        @Override
        public Object getItem(int position)
        {
            return groupMembers.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        private View createView(ViewGroup parent)
        {
            View rowView = getLayoutInflater().inflate(R.layout.group_list_item, parent, false);
            initHolder(rowView);
            return rowView;
        }

        private void initHolder(View rowView)
        {
            ChatRowHolder holder = new ChatRowHolder();
            holder.avatar = (ProfileImageView) rowView.findViewById(R.id.friend_avatar);
            holder.nameLabel = (TextView) rowView.findViewById(R.id.friend_name);
            holder.actionButton = (Button) rowView.findViewById(R.id.add_friend_button);
            rowView.setTag(holder);
        }

        private void bindView(View rowView, Contact contact)
        {
            ChatRowHolder holder = (ChatRowHolder) rowView.getTag();
            holder.nameLabel.setText(contact.getName());

            // Shown only for members who are not friends yet and are not the current user.
            // Otherwise the button is made INVISIBLE, which keeps its space in the row.
            boolean showAddFriendButton = !contact.isFriend() && contact.getId() != ownUserId;
            if(showAddFriendButton == true)
            {
                // Captured as final because the click listener may run after this row has been
                // rebound to another contact.
                final String account = contact.getAccount();

                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).setMessage(R.string.FriendRequest_03).setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener()
                                        {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                addFriend(account);
                                            }
                                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                                        {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                dialog.show();
                            }
                        });

                themeManager.applyStyle(Preferences.getThemeName(), "theme_group_add_fd_button", holder.actionButton);
            }
            else
            {
                holder.actionButton.setVisibility(View.INVISIBLE);
            }

            themeManager.applyStyle(Preferences.getThemeName(), "text_list_group_content", holder.nameLabel);

            getAllaRa().getImageLoader().loadAvatar(contact.getId(), contact.getAvatarUrl(), holder.avatar);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            // A recycled view is reused only if it carries a holder. A tag-less view gets a fresh
            // inflate.
            if(rowView == null || rowView.getTag() == null)
            {
                rowView = createView(parent);
            }

            bindView(rowView, (Contact) groupMembers.get(position));
            return rowView;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // VoiceBubble is checked first, so it gets only the delete entry even if it is also one of
        // the later view types.
        if(v instanceof VoiceBubble)
        {
            menu.setHeaderTitle(R.string.Edit);
            menu.add(Menu.NONE, 18, Menu.NONE, R.string.Conversation_08);
        }
        else if(v instanceof ImageView)
        {
            menu.setHeaderTitle(R.string.Edit);
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.Forward);
            menu.add(Menu.NONE, 18, Menu.NONE, R.string.Conversation_08);
        }
        else if(v instanceof FrameLayout)
        {
            menu.setHeaderTitle(R.string.Edit);
            menu.add(Menu.NONE, 16, Menu.NONE, R.string.Copy);
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.Forward);
            menu.add(Menu.NONE, 18, Menu.NONE, R.string.Conversation_08);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids 16, 17 and 18 must match the ids added in onCreateContextMenu. Forward and
        // delete fall out of the switch and return false.
        switch(item.getItemId())
        {
            // copy
            case 16:
                if(!TextUtils.isEmpty(copyText))
                {
                    getAllaRa().getClipboard().setText(copyText);
                    return true;
                }
                break;
            // forward
            case 17:
                // Voice messages can be forwarded only when available locally. Unavailable images
                // are still allowed, but only if they are normal messages and
                // AppGlobals.isAllowed() is true.
                if(selectedMessage.getContentType() == ChatConversation.ContentType.VOICE)
                {
                    if(selectedMessage.isAvailable(appState) == false)
                    {
                        Toast.makeText(getAllaRa(), R.string.Alert_Voice_Not_Found, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                else if(selectedMessage.getContentType() == ChatConversation.ContentType.IMAGE)
                {
                    if(selectedMessage.isAvailable(appState) == false)
                    {
                        if(selectedMessage.getMessageType() != ChatConversation.MessageType.NORMAL || AppGlobals.isAllowed() == false)
                        {
                            Toast.makeText(getAllaRa(), getString(R.string.Alert_Image_Not_Found), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
                
                Intent intent = new Intent(this, ForwardMessageActivity.class);
                intent.putExtra("TBID", selectedMessage.getSession().getContact().getId());
                intent.putExtra("ISGROUP", selectedMessage.getSession().isGroup());
                // The forward screen gets either the server id (MSGID) or, for a message without
                // one, the local id (LOCAL_MSGID). It never gets both.
                if(selectedMessage.getServerId() != null)
                {
                    intent.putExtra("MSGID", selectedMessage.getServerId().longValue());
                }
                else
                {
                    intent.putExtra("LOCAL_MSGID", selectedMessage.getLocalId());
                }
                startActivity(intent);
                break;
            // delete
            case 18:
                // The map lookup decides the outcome: if the message has no item, nothing is
                // removed from the list or the session.
                ChatItem renderer = itemByMessage.remove(selectedMessage);
                if(renderer != null)
                {
                    // Stop playback before the item leaves the list, so the player does not keep
                    // running for a row that no longer exists.
                    if(renderer instanceof MessageItem && activeVoiceItem == renderer)
                    {
                        activeVoiceItem.stopPlayback();
                    }
                    
                    messageItems.remove(renderer);
                    selectedMessage.getSession().removeMessage(selectedMessage);
                    selectedMessages.remove(renderer);

                    // Chat type 2 also has its member title refreshed after a delete.
                    if(chatType == 2)
                    {
                        updateMembersTitle();
                    }
                    notifyAndScroll(false);

                }
                break;
        }
        return false;
    }

    private Map<ChatConversation, ChatItem> itemByMessage = new ConcurrentHashMap<ChatConversation, ChatItem>();

    private HashSet<ChatItem> selectedMessages = new HashSet<ChatItem>();

    private void dispatchRemovedItems()
    {
        
        // Groups the deletions by session so each session gets a single deleteMessages call with
        // all of its messages.
        final HashMap<ChatSession, ArrayList<ChatConversation>> itemsByConversation = new HashMap<ChatSession, ArrayList<ChatConversation>>();
        for(ChatItem item : selectedMessages)
        {
            final ChatConversation conv;
            // Type codes come from the ChatItem constructors: 1 is MessageItem, 2 is MessageItem2,
            // 3 is NoticeItem. Any other type is skipped and stays in the list.
            if(item.getType() == 1)
                conv = ((MessageItem)item).message;
            else if(item.getType() == 2)
                conv = ((MessageItem2)item).message;
            else if(item.getType() == 3)
                conv = ((NoticeItem)item).conversation;
            else
                conv = null;
            
            if(conv != null)
            {
                ArrayList<ChatConversation> removedItems = itemsByConversation.get(conv.getSession());
                if(removedItems == null)
                {
                    removedItems = new ArrayList<ChatConversation>();
                    itemsByConversation.put(conv.getSession(), removedItems);
                }
                
                removedItems.add(conv);
                // UI-side removal happens here on the calling thread; only the storage delete
                // below runs off it. The map built here is not touched again after the thread
                // starts.
                messageItems.remove(item);
                itemByMessage.remove(conv);
            }
        }
        notifyAndScroll(false);
        
        new Thread(new Runnable()
        {
            
            @Override
            public void run()
            {
                 for(Map.Entry<ChatSession, ArrayList<ChatConversation>> entry : itemsByConversation.entrySet())
                 {
                     entry.getKey().deleteMessages(entry.getValue());
                 }
            }
        }).start();
    }

    private void saveTwitterSession(String oauthToken, String oauthTokenSecret, String twitterUserId, String screenName)
    {
        boolean available = checkConnectivity(true);
        if(available == true)
        {
            // The argument order must match the params indexes read in doInBackground.
            new TwitterSessionTask().execute(oauthToken, oauthTokenSecret, twitterUserId, screenName);
        }
    }

    private void saveWeiboSession(String oauthToken, String weiboUserId, String screenName)
    {
        boolean available = checkConnectivity(true);
        if(available == true)
        {
            new WeiboSessionTask().execute(oauthToken, weiboUserId, screenName);
        }
    }

    private int chatType;

    class TwitterSessionTask extends AsyncTask<String, Void, ApiResult>
    {
        private String screenName;

        public TwitterSessionTask()
        {
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected ApiResult doInBackground(String... params)
        {
            String oauthToken = params[0];
            String oauthTokenSecret = params[1];
            String twitterUserId = params[2];
            screenName = params[3];

            return ApiClient.twitterLogin(oauthToken, oauthTokenSecret, twitterUserId, screenName);
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            onAuthResult(result);
        }

        protected void onAuthResult(ApiResult result)
        {
            // A cancelled task leaves the label and stored screen name unchanged.
            if(isCancelled() == true)
                return;

            if(result.isSuccess() == true)
            {
                Logger.info("save twitter session success");
                // screenName was set in doInBackground. AsyncTask makes that write visible to
                // onPostExecute on the UI thread.
                accountName = screenName;
                accountLabel.setText(accountName);

                Preferences.saveTwitterScreenName(accountName);
            }
            else
            {
                Toast.makeText(ChatActivity.this.getAllaRa(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    class WeiboSessionTask extends AsyncTask<String, Void, ApiResult>
    {
        private String screenName;

        public WeiboSessionTask()
        {
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected ApiResult doInBackground(String... params)
        {
            String oauthToken = params[0];
            String weiboUserId = params[1];
            screenName = params[2];

            return ApiClient.weiboLogin(oauthToken, weiboUserId, screenName);
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            onAuthResult(result);
        }

        protected void onAuthResult(ApiResult result)
        {
            if(isCancelled() == true)
                return;

            if(result.isSuccess() == true)
            {
                Logger.info("save weibo session success");
                accountName = screenName;
                accountLabel.setText(accountName);

                Preferences.saveWeiboScreenName(accountName);
            }
            else
            {
                Toast.makeText(ChatActivity.this.getAllaRa(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    class NoticeItemHolderPlaceholderGuard
    {
    }

    private void loadMoreMessages()
    {
        new LoadOlderMessagesTask().execute();
    }

    private void sendMessage(ChatMessage message)
    {
        new SendMessageTask(this, conversation).execute(new ChatMessage[]
        { message });
    }

    private Dialog groupDialog;
    private ArrayList groupMembers;
    private GroupListAdapter groupAdapter;

    private void updateGroupTitle()
    {
        groupAdapter.notifyDataSetChanged();
        // The title shows the current member count, so it is refreshed together with the adapter.
        groupDialog.setTitle(getString(R.string.Group_Friend_In_Conversation_fi, groupMembers.size()));
    }

    private void addFriend(String account)
    {
        if(appState.getNetwork().isConnected() == false)
        {
            showDialog(DIALOG_OFFLINE);
        }
        else
        {
            new FriendRequestTask().execute(account);
        }
    }

    class FriendRequestTask extends AsyncTask<String, Void, ApiResult>
    {
        private ProgressDialog progressDialog;
        private String friendName;

        public FriendRequestTask()
        {
            // The dialog is not cancelable, so it stays up until the result arrives.
            progressDialog = new ProgressDialog(ChatActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(String... params)
        {
            friendName = params[0];
            return ApiClient.sendFriendRequest(friendName, appState.getUserId());
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            onFriendRequestResult(result);
        }

        protected void onFriendRequestResult(final ApiResult result)
        {
            // When the activity is finishing, this returns before touching the dialog or showing
            // any result.
            if(isFinishing() == true)
                return;

            if(progressDialog.isShowing() == true)
                progressDialog.dismiss();

            // The progress dialog is dismissed even for a cancelled task; only the result dialog
            // is skipped.
            if(isCancelled() == true)
                return;

            if(result.isSuccess() == true)
            {
                AlertDialog sentDialog = new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.Alert_14_1).setMessage(getString(R.string.Notification_Friend_Request_Sent_fi, friendName)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
            }
            else
            {
                AlertDialog sentDialog = new AlertDialog.Builder(ChatActivity.this).setMessage(result != null ? result.getMessage() : getString(R.string.Alert_10)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }


    private void startFriendRequestTask()
    {
        if(appState.getNetwork().isConnected() == false)
        {
            showDialog(DIALOG_OFFLINE);
        }
        else
        {
            // Offline shows the offline dialog. Otherwise a SessionActionTask is started with no
            // arguments.
            new SessionActionTask().execute(new String[0]);
        }
    }

    private void openWebPage(int targetType)
    {
        // Offline, this does nothing and shows no dialog.
        if(appState.getNetwork().isConnected() == true)
        {
            new OpenWebPageTask().execute(targetType);
        }
    }

    class OpenWebPageTask extends AsyncTask<Integer, Void, ApiResult>
    {
        private ProgressDialog progressDialog = null;

        public OpenWebPageTask()
        {
            progressDialog = new ProgressDialog(ChatActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(Integer... params)
        {
            int targetType = params[0];
            return ApiClient.getPageUrl(appState.getUserId(), targetType);
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            onPageUrlFetched(result);
        }

        protected void onPageUrlFetched(ApiResult result)
        {
            if(isFinishing() == true)
                return;

            if(progressDialog.isShowing() == true)
                progressDialog.dismiss();

            // The result message carries the page URL. Nothing is opened on failure or on a null
            // message.
            if(result.isSuccess() == true && result.getMessage() != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(ChatActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, result.getMessage());
                intent.putExtra(WebViewActivity.EXTRA_DIALOG_THEME, true);
                startActivity(intent);
            }
        }
    }

    private void openMap(float latitude, float longitude)
    {
        if(getAllaRa().isMapsAvailable() == true)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, TalkBoxMapViewActivity.class);
            intent.putExtra(TalkBoxMapViewActivity.EXTRA_LAT, latitude);
            intent.putExtra(TalkBoxMapViewActivity.EXTRA_LON, longitude);
            // CLEAR_TOP brings back an existing map activity in this task instead of stacking
            // another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
        {
            try
            {
                // %f prints six decimals, so 22.3 becomes "22.300000". The coordinates appear
                // twice, as the centre and as the query pin.
                String mapUri = String.format("geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUri));
                startActivity(intent);
            }
            catch(Exception e)
            {
                // Used when no app handles geo: URIs. The float is concatenated as is, so 22.3
                // gives "22.3", and z=15 sets the zoom.
                String mapUri = "https://maps.google.com/maps?q=" + latitude + "," + longitude + "&z=15";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUri));
                startActivity(intent);
            }

        }
    }

    static final class ChatRowHolder
    {
        ProfileImageView avatar;
        TextView nameLabel;
        Button actionButton;

        private ChatRowHolder()
        {
        }
    }

    private boolean isLeaveGroup;

    @Override
    public void onSoftKeyboardStateChanged(boolean keyboardShown, int keyboardHeight)
    {
        this.keyboardHeight = keyboardHeight;

        // emoMenuShown holds the last keyboard state handled here, so repeated callbacks with the
        // same state do nothing. While isLeaveGroup is set, changes are ignored and the stored
        // state is not updated.
        if(emoMenuShown != keyboardShown)
        {
            if(isLeaveGroup == false)
            {
                emoMenuShown = keyboardShown;

                if(keyboardShown == true)
                {
                    // The keyboard and the emoticon panel are not shown together, so an open panel
                    // is closed when the keyboard appears.
                    if(emoMenuLayout != null && curveMenuOpen == true)
                    {
                        toggleEmoticonPanel();
                    }

                    if(chatType == 1)
                    {
                        // Posted so the scroll happens after the list has been re-laid out for the
                        // smaller visible area.
                        playbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        messageList.setSelection(messageItems.size());
                                    }
                                });
                        themeManager.applyStyle(Preferences.getThemeName(), "theme_mode_emoticon_icon", emoticonButton);
                    }
                    curveMenu.setEnabled(false);
                    talkButton.setEnabled(false);
                }
                else
                {
                    // A panel requested while the keyboard was up opens only once the keyboard has
                    // gone.
                    if(pendingEmoMenu == true)
                    {
                        toggleEmoticonPanel();
                    }

                    if(chatType == 1)
                        themeManager.applyStyle(Preferences.getThemeName(), "theme_mode_text_icon", emoticonButton);
                    // Chat type 2 keeps the curve menu disabled even with the keyboard hidden.
                    if(chatType == 2)
                        curveMenu.setEnabled(false);
                    else
                        curveMenu.setEnabled(true);

                    talkButton.setEnabled(true);
                }
            }
        }
    }

    private Animation slideInAnim = new TranslateAnimation(0, 0, SLIDE_DISTANCE, 0);
    private Animation slideOutAnim = new TranslateAnimation(0, 0, 0, SLIDE_DISTANCE);
    private Animation fadeAnimation = new AlphaAnimation(1f, 0f);
    private LinearLayout emoMenuLayout;
    private boolean emoMenuShown;
    private int keyboardHeight;
    private boolean curveMenuOpen;
    private boolean pendingEmoMenu = false;
    private CurveMenu curveMenu;
    private FrameLayout bottomContainer;
    private HoldToTalkButton talkButton;
    private ImageButton emoticonButton;
            
    private void toggleEmoticonPanel()
    {
        if(curveMenuOpen == false)
        {
            emoMenuLayout.setVisibility(View.VISIBLE);
            emoMenuLayout.startAnimation(slideInAnim);
        }
        else
        {
            // Closing runs slide-out and fade together for 180 ms. With false passed to the
            // AnimationSet constructor, each child animation keeps its own interpolator.
            AnimationSet set = new AnimationSet(false);
            set.setDuration(180);
            set.addAnimation(slideOutAnim);
            set.addAnimation(fadeAnimation);
            emoMenuLayout.startAnimation(set);
        }

        curveMenuOpen = !curveMenuOpen;
        // Any toggle consumes a pending open request.
        pendingEmoMenu = false;
    }

}
