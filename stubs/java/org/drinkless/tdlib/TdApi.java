// Stand-in for TDLib's Java binding (org.drinkless.tdlib.TdApi), which is not served here.
// It holds only the objects, requests and results the app uses, with the fields it reads;
// Client answers them from a local account folder (see LocalAccount).
package org.drinkless.tdlib;

/**
 * Plain data holders that keep the package, class names and constructor argument order of TDLib's
 * Java binding, with public fields set only by constructors; unlike TDLib's classes, none has a
 * constructor identifier or a getConstructor method, and many carry fewer fields.
 */
public class TdApi {
    public abstract static class Object {
    }

    public abstract static class Function extends Object {
    }

    public static class Error extends Object {
        public int code;
        public String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static class Ok extends Object {
    }

    // Authorization.

    public abstract static class AuthorizationState extends Object {
    }

    public static class AuthorizationStateWaitTdlibParameters extends AuthorizationState {
    }

    public static class AuthorizationStateWaitPhoneNumber extends AuthorizationState {
    }

    public static class AuthorizationStateWaitCode extends AuthorizationState {
        public AuthenticationCodeInfo codeInfo;

        public AuthorizationStateWaitCode(AuthenticationCodeInfo codeInfo) {
            this.codeInfo = codeInfo;
        }
    }

    /**
     * Holds only the hint, unlike TDLib, whose state also tells whether a recovery email address
     * or Passport data exists.
     */
    public static class AuthorizationStateWaitPassword extends AuthorizationState {
        public String passwordHint;

        public AuthorizationStateWaitPassword(String passwordHint) {
            this.passwordHint = passwordHint;
        }
    }

    public static class AuthorizationStateReady extends AuthorizationState {
    }

    public static class AuthorizationStateClosed extends AuthorizationState {
    }

    /**
     * Holds only the code type, unlike TDLib, which also gives the phone number, the next code
     * type and a timeout.
     */
    public static class AuthenticationCodeInfo extends Object {
        public AuthenticationCodeType type;

        public AuthenticationCodeInfo(AuthenticationCodeType type) {
            this.type = type;
        }
    }

    public abstract static class AuthenticationCodeType extends Object {
    }

    /**
     * These code types carry no fields in this stub, whereas TDLib's carry details of the expected
     * code, such as its length.
     */
    public static class AuthenticationCodeTypeTelegramMessage extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeSms extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeSmsWord extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeSmsPhrase extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeCall extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeFlashCall extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeMissedCall extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeFragment extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeFirebaseAndroid extends AuthenticationCodeType {
    }

    public static class AuthenticationCodeTypeFirebaseIos extends AuthenticationCodeType {
    }

    public static class PhoneNumberAuthenticationSettings extends Object {
    }

    // Updates.

    public abstract static class Update extends Object {
    }

    public static class UpdateAuthorizationState extends Update {
        public AuthorizationState authorizationState;

        public UpdateAuthorizationState(AuthorizationState authorizationState) {
            this.authorizationState = authorizationState;
        }
    }

    public static class UpdateNewMessage extends Update {
        public Message message;

        public UpdateNewMessage(Message message) {
            this.message = message;
        }
    }

    public static class UpdateFile extends Update {
        public File file;

        public UpdateFile(File file) {
            this.file = file;
        }
    }

    // Files.

    public static class File extends Object {
        public int id;
        public long size;
        public long expectedSize;
        public LocalFile local;
        public RemoteFile remote;

        public File(int id, long size, long expectedSize, LocalFile local, RemoteFile remote) {
            this.id = id;
            this.size = size;
            this.expectedSize = expectedSize;
            this.local = local;
            this.remote = remote;
        }
    }

    /**
     * Has three fields, unlike TDLib's LocalFile, which also reports whether the file can be
     * downloaded or deleted, whether a download is active, the download offset and the downloaded
     * prefix size.
     */
    public static class LocalFile extends Object {
        public String path;
        public boolean isDownloadingCompleted;
        public long downloadedSize;

        public LocalFile(String path, boolean isDownloadingCompleted, long downloadedSize) {
            this.path = path;
            this.isDownloadingCompleted = isDownloadingCompleted;
            this.downloadedSize = downloadedSize;
        }
    }

    /**
     * Holds only the remote id, without TDLib's unique id or upload state.
     */
    public static class RemoteFile extends Object {
        public String id;

        public RemoteFile(String id) {
            this.id = id;
        }
    }

    public abstract static class FileType extends Object {
    }

    public static class FileDownloadedPrefixSize extends Object {
        public long size;

        public FileDownloadedPrefixSize(long size) {
            this.size = size;
        }
    }

    public static class Data extends Object {
        public byte[] data;

        public Data(byte[] data) {
            this.data = data;
        }
    }

    public static class LorvalorRawMtprotoDocumentReference extends Object {
        public int fileId;
        public long documentId;
        public long accessHash;
        public byte[] fileReference;
        public int dcId;
        public long size;

        public LorvalorRawMtprotoDocumentReference(int fileId, long documentId, long accessHash, byte[] fileReference, int dcId, long size) {
            this.fileId = fileId;
            this.documentId = documentId;
            this.accessHash = accessHash;
            this.fileReference = fileReference;
            this.dcId = dcId;
            this.size = size;
        }
    }

    // Users and chats.

    public static class User extends Object {
        public long id;
        public String firstName;
        public String lastName;
        public Usernames usernames;
        public String phoneNumber;
        public UserType type;

        public User(long id, String firstName, String lastName, Usernames usernames, String phoneNumber, UserType type) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.usernames = usernames;
            this.phoneNumber = phoneNumber;
            this.type = type;
        }
    }

    /**
     * Lists only active usernames, without TDLib's disabled and editable usernames.
     */
    public static class Usernames extends Object {
        public String[] activeUsernames;

        public Usernames(String[] activeUsernames) {
            this.activeUsernames = activeUsernames;
        }
    }

    public abstract static class UserType extends Object {
    }

    public static class UserTypeBot extends UserType {
    }

    public static class Chat extends Object {
        public long id;
        public ChatType type;
        public String title;
        public ChatPhotoInfo photo;

        public Chat(long id, ChatType type, String title, ChatPhotoInfo photo) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.photo = photo;
        }
    }

    /**
     * Gives only the small photo, without TDLib's big photo, minithumbnail and flags.
     */
    public static class ChatPhotoInfo extends Object {
        public File small;

        public ChatPhotoInfo(File small) {
            this.small = small;
        }
    }

    /**
     * Only private and supergroup chat types exist in this stub; TDLib also has basic group and
     * secret chat types.
     */
    public abstract static class ChatType extends Object {
    }

    public static class ChatTypePrivate extends ChatType {
        public long userId;

        public ChatTypePrivate(long userId) {
            this.userId = userId;
        }
    }

    /**
     * Lacks TDLib's supergroupId, so a supergroup's own identifier cannot be read from the chat
     * type here.
     */
    public static class ChatTypeSupergroup extends ChatType {
        public boolean isChannel;

        public ChatTypeSupergroup(boolean isChannel) {
            this.isChannel = isChannel;
        }
    }

    /**
     * Lacks TDLib's total count of chats.
     */
    public static class Chats extends Object {
        public long[] chatIds;

        public Chats(long[] chatIds) {
            this.chatIds = chatIds;
        }
    }

    public abstract static class ChatList extends Object {
    }

    public static class ChatListMain extends ChatList {
    }

    public static class ChatListArchive extends ChatList {
    }

    // Messages.

    public static class Message extends Object {
        public long id;
        public boolean isOutgoing;
        public int date;
        public long mediaAlbumId;
        public MessageContent content;

        public Message(long id, boolean isOutgoing, int date, long mediaAlbumId, MessageContent content) {
            this.id = id;
            this.isOutgoing = isOutgoing;
            this.date = date;
            this.mediaAlbumId = mediaAlbumId;
            this.content = content;
        }
    }

    /**
     * Lacks TDLib's total count.
     */
    public static class Messages extends Object {
        public Message[] messages;

        public Messages(Message[] messages) {
            this.messages = messages;
        }
    }

    /**
     * Lacks TDLib's total count of found messages.
     */
    public static class FoundChatMessages extends Object {
        public Message[] messages;
        public long nextFromMessageId;

        public FoundChatMessages(Message[] messages, long nextFromMessageId) {
            this.messages = messages;
            this.nextFromMessageId = nextFromMessageId;
        }
    }

    public abstract static class MessageContent extends Object {
    }

    public static class MessageText extends MessageContent {
        public FormattedText text;

        public MessageText(FormattedText text) {
            this.text = text;
        }
    }

    public static class MessageDocument extends MessageContent {
        public Document document;
        public FormattedText caption;

        public MessageDocument(Document document, FormattedText caption) {
            this.document = document;
            this.caption = caption;
        }
    }

    public static class MessageVideo extends MessageContent {
        public Video video;
        public FormattedText caption;

        public MessageVideo(Video video, FormattedText caption) {
            this.video = video;
            this.caption = caption;
        }
    }

    public static class MessageAudio extends MessageContent {
        public Audio audio;
        public FormattedText caption;

        public MessageAudio(Audio audio, FormattedText caption) {
            this.audio = audio;
            this.caption = caption;
        }
    }

    public static class MessageAnimation extends MessageContent {
        public Animation animation;
        public FormattedText caption;

        public MessageAnimation(Animation animation, FormattedText caption) {
            this.animation = animation;
            this.caption = caption;
        }
    }

    /**
     * Has no thumbnail or minithumbnail, unlike TDLib's Document.
     */
    public static class Document extends Object {
        public String fileName;
        public String mimeType;
        public File document;

        public Document(String fileName, String mimeType, File document) {
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.document = document;
        }
    }

    /**
     * Has no width, height, thumbnails or streaming flag, unlike TDLib's Video.
     */
    public static class Video extends Object {
        public int duration;
        public String fileName;
        public String mimeType;
        public File video;

        public Video(int duration, String fileName, String mimeType, File video) {
            this.duration = duration;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.video = video;
        }
    }

    /**
     * Has no performer or album cover fields, unlike TDLib's Audio.
     */
    public static class Audio extends Object {
        public int duration;
        public String title;
        public String fileName;
        public String mimeType;
        public File audio;

        public Audio(int duration, String title, String fileName, String mimeType, File audio) {
            this.duration = duration;
            this.title = title;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.audio = audio;
        }
    }

    /**
     * Has no width, height or thumbnails, unlike TDLib's Animation.
     */
    public static class Animation extends Object {
        public int duration;
        public String fileName;
        public String mimeType;
        public File animation;

        public Animation(int duration, String fileName, String mimeType, File animation) {
            this.duration = duration;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.animation = animation;
        }
    }

    public static class FormattedText extends Object {
        public String text;
        public TextEntity[] entities;

        public FormattedText(String text, TextEntity[] entities) {
            this.text = text;
            this.entities = entities;
        }
    }

    /**
     * Carries no offset, length or type, unlike TDLib's TextEntity, so any entities are opaque
     * here.
     */
    public static class TextEntity extends Object {
    }

    public abstract static class InputMessageContent extends Object {
    }

    public static class InputMessageText extends InputMessageContent {
        public FormattedText text;
        public LinkPreviewOptions linkPreviewOptions;
        public boolean clearDraft;

        public InputMessageText(FormattedText text, LinkPreviewOptions linkPreviewOptions, boolean clearDraft) {
            this.text = text;
            this.linkPreviewOptions = linkPreviewOptions;
            this.clearDraft = clearDraft;
        }
    }

    public static class InputMessageDocument extends InputMessageContent {
        public InputFile document;
        public InputThumbnail thumbnail;
        public boolean disableContentTypeDetection;
        public FormattedText caption;

        public InputMessageDocument(InputFile document, InputThumbnail thumbnail, boolean disableContentTypeDetection, FormattedText caption) {
            this.document = document;
            this.thumbnail = thumbnail;
            this.disableContentTypeDetection = disableContentTypeDetection;
            this.caption = caption;
        }
    }

    public abstract static class InputFile extends Object {
    }

    public static class InputFileLocal extends InputFile {
        public String path;

        public InputFileLocal(String path) {
            this.path = path;
        }
    }

    /**
     * Empty here; TDLib's InputThumbnail holds a thumbnail file and its width and height.
     */
    public static class InputThumbnail extends Object {
    }

    /**
     * Empty here; TDLib's LinkPreviewOptions holds settings such as disabling the preview or
     * choosing its URL.
     */
    public static class LinkPreviewOptions extends Object {
    }

    public abstract static class MessageTopic extends Object {
    }

    public abstract static class InputMessageReplyTo extends Object {
    }

    /**
     * Empty here; TDLib's MessageSendOptions holds settings such as silent sending and scheduling.
     */
    public static class MessageSendOptions extends Object {
    }

    public abstract static class ReplyMarkup extends Object {
    }

    public abstract static class MessageSender extends Object {
    }

    public abstract static class SearchMessagesFilter extends Object {
    }

    public static class SearchMessagesFilterDocument extends SearchMessagesFilter {
    }

    /**
     * Only empty, integer and string values exist in this stub; TDLib also has a boolean option
     * value.
     */
    public abstract static class OptionValue extends Object {
    }

    public static class OptionValueEmpty extends OptionValue {
    }

    public static class OptionValueInteger extends OptionValue {
        public long value;

        public OptionValueInteger(long value) {
            this.value = value;
        }
    }

    public static class OptionValueString extends OptionValue {
        public String value;

        public OptionValueString(String value) {
            this.value = value;
        }
    }

    // Requests.

    public static class SetLogVerbosityLevel extends Function {
        public int newVerbosityLevel;

        public SetLogVerbosityLevel(int newVerbosityLevel) {
            this.newVerbosityLevel = newVerbosityLevel;
        }
    }

    public static class SetTdlibParameters extends Function {
        public boolean useTestDc;
        public String databaseDirectory;
        public String filesDirectory;
        public byte[] databaseEncryptionKey;
        public boolean useFileDatabase;
        public boolean useChatInfoDatabase;
        public boolean useMessageDatabase;
        public boolean useSecretChats;
        public int apiId;
        public String apiHash;
        public String systemLanguageCode;
        public String deviceModel;
        public String systemVersion;
        public String applicationVersion;

        public SetTdlibParameters(boolean useTestDc, String databaseDirectory, String filesDirectory, byte[] databaseEncryptionKey, boolean useFileDatabase, boolean useChatInfoDatabase, boolean useMessageDatabase, boolean useSecretChats, int apiId, String apiHash, String systemLanguageCode, String deviceModel, String systemVersion, String applicationVersion) {
            this.useTestDc = useTestDc;
            this.databaseDirectory = databaseDirectory;
            this.filesDirectory = filesDirectory;
            this.databaseEncryptionKey = databaseEncryptionKey;
            this.useFileDatabase = useFileDatabase;
            this.useChatInfoDatabase = useChatInfoDatabase;
            this.useMessageDatabase = useMessageDatabase;
            this.useSecretChats = useSecretChats;
            this.apiId = apiId;
            this.apiHash = apiHash;
            this.systemLanguageCode = systemLanguageCode;
            this.deviceModel = deviceModel;
            this.systemVersion = systemVersion;
            this.applicationVersion = applicationVersion;
        }
    }

    public static class SetAuthenticationPhoneNumber extends Function {
        public String phoneNumber;
        public PhoneNumberAuthenticationSettings settings;

        public SetAuthenticationPhoneNumber(String phoneNumber, PhoneNumberAuthenticationSettings settings) {
            this.phoneNumber = phoneNumber;
            this.settings = settings;
        }
    }

    public static class CheckAuthenticationCode extends Function {
        public String code;

        public CheckAuthenticationCode(String code) {
            this.code = code;
        }
    }

    public static class CheckAuthenticationPassword extends Function {
        public String password;

        public CheckAuthenticationPassword(String password) {
            this.password = password;
        }
    }

    public static class Close extends Function {
    }

    public static class GetOption extends Function {
        public String name;

        public GetOption(String name) {
            this.name = name;
        }
    }

    public static class GetMe extends Function {
    }

    public static class GetUser extends Function {
        public long userId;

        public GetUser(long userId) {
            this.userId = userId;
        }
    }

    public static class GetChat extends Function {
        public long chatId;

        public GetChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class GetChats extends Function {
        public ChatList chatList;
        public int limit;

        public GetChats(ChatList chatList, int limit) {
            this.chatList = chatList;
            this.limit = limit;
        }
    }

    public static class LoadChats extends Function {
        public ChatList chatList;
        public int limit;

        public LoadChats(ChatList chatList, int limit) {
            this.chatList = chatList;
            this.limit = limit;
        }
    }

    public static class CreatePrivateChat extends Function {
        public long userId;
        public boolean force;

        public CreatePrivateChat(long userId, boolean force) {
            this.userId = userId;
            this.force = force;
        }
    }

    public static class SearchPublicChat extends Function {
        public String username;

        public SearchPublicChat(String username) {
            this.username = username;
        }
    }

    public static class JoinChatByInviteLink extends Function {
        public String inviteLink;

        public JoinChatByInviteLink(String inviteLink) {
            this.inviteLink = inviteLink;
        }
    }

    public static class GetChatHistory extends Function {
        public long chatId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public boolean onlyLocal;

        public GetChatHistory(long chatId, long fromMessageId, int offset, int limit, boolean onlyLocal) {
            this.chatId = chatId;
            this.fromMessageId = fromMessageId;
            this.offset = offset;
            this.limit = limit;
            this.onlyLocal = onlyLocal;
        }
    }

    public static class GetMessage extends Function {
        public long chatId;
        public long messageId;

        public GetMessage(long chatId, long messageId) {
            this.chatId = chatId;
            this.messageId = messageId;
        }
    }

    public static class SearchChatMessages extends Function {
        public long chatId;
        public MessageTopic topicId;
        public String query;
        public MessageSender senderId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public SearchMessagesFilter filter;

        public SearchChatMessages(long chatId, MessageTopic topicId, String query, MessageSender senderId, long fromMessageId, int offset, int limit, SearchMessagesFilter filter) {
            this.chatId = chatId;
            this.topicId = topicId;
            this.query = query;
            this.senderId = senderId;
            this.fromMessageId = fromMessageId;
            this.offset = offset;
            this.limit = limit;
            this.filter = filter;
        }
    }

    public static class SendMessage extends Function {
        public long chatId;
        public MessageTopic topicId;
        public InputMessageReplyTo replyTo;
        public MessageSendOptions options;
        public ReplyMarkup replyMarkup;
        public InputMessageContent inputMessageContent;

        public SendMessage(long chatId, MessageTopic topicId, InputMessageReplyTo replyTo, MessageSendOptions options, ReplyMarkup replyMarkup, InputMessageContent inputMessageContent) {
            this.chatId = chatId;
            this.topicId = topicId;
            this.replyTo = replyTo;
            this.options = options;
            this.replyMarkup = replyMarkup;
            this.inputMessageContent = inputMessageContent;
        }
    }

    public static class DeleteMessages extends Function {
        public long chatId;
        public long[] messageIds;
        public boolean revoke;

        public DeleteMessages(long chatId, long[] messageIds, boolean revoke) {
            this.chatId = chatId;
            this.messageIds = messageIds;
            this.revoke = revoke;
        }
    }

    public static class GetFile extends Function {
        public int fileId;

        public GetFile(int fileId) {
            this.fileId = fileId;
        }
    }

    public static class GetRemoteFile extends Function {
        public String remoteFileId;
        public FileType fileType;

        public GetRemoteFile(String remoteFileId, FileType fileType) {
            this.remoteFileId = remoteFileId;
            this.fileType = fileType;
        }
    }

    public static class DownloadFile extends Function {
        public int fileId;
        public int priority;
        public long offset;
        public long limit;
        public boolean synchronous;

        public DownloadFile(int fileId, int priority, long offset, long limit, boolean synchronous) {
            this.fileId = fileId;
            this.priority = priority;
            this.offset = offset;
            this.limit = limit;
            this.synchronous = synchronous;
        }
    }

    public static class CancelDownloadFile extends Function {
        public int fileId;
        public boolean onlyIfPending;

        public CancelDownloadFile(int fileId, boolean onlyIfPending) {
            this.fileId = fileId;
            this.onlyIfPending = onlyIfPending;
        }
    }

    public static class GetFileDownloadedPrefixSize extends Function {
        public int fileId;
        public long offset;

        public GetFileDownloadedPrefixSize(int fileId, long offset) {
            this.fileId = fileId;
            this.offset = offset;
        }
    }

    public static class ReadFilePart extends Function {
        public int fileId;
        public long offset;
        public long count;

        public ReadFilePart(int fileId, long offset, long count) {
            this.fileId = fileId;
            this.offset = offset;
            this.count = count;
        }
    }

    public static class GetLorvalorRawMtprotoDocumentReference extends Function {
        public int fileId;
        public boolean forceRefresh;
        public long chatId;
        public long messageId;

        public GetLorvalorRawMtprotoDocumentReference(int fileId, boolean forceRefresh, long chatId, long messageId) {
            this.fileId = fileId;
            this.forceRefresh = forceRefresh;
            this.chatId = chatId;
            this.messageId = messageId;
        }
    }
}
