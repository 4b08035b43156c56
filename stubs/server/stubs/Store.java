// Stand-in for the app's backend, which can't be had here: the in-memory data of that backend
// (accounts, sessions, folder trees, stored files, uploads, download links, messages) and the
// JSON shapes the app's Gson models and parsers read.
package stubs;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/** All state of one server. Callers hold the Store's lock while they use it. */
class Store {

    static final int PAGE_SIZE = 20;
    /** Transfer every new account gets for downloading other accounts' files. */
    static final long INITIAL_QUOTA = 1024L * 1024 * 1024;

    static class Account {
        int id;
        String name;
        String email;
        String password;
        String avatarUrl = "";
        Folder root;
        /** Set through /folders/changePassword with FolderId "0": others must give it to browse. */
        String accountPassword;
        long quotaLeft = INITIAL_QUOTA;
        Set<Long> paidFiles = new HashSet<>();
        Set<Integer> friends = new LinkedHashSet<>();
        Set<Integer> blocked = new HashSet<>();
        Folder backupFolder;
    }

    static class Session {
        String key;
        Account account;
        Set<Long> unlockedFolders = new HashSet<>();
        Set<Integer> unlockedAccounts = new HashSet<>();
    }

    static class Folder {
        long id;
        String name;
        Folder parent;
        Account owner;
        String password;
        /** Set only through BackendServer.markForAdult: the service marks such content itself. */
        boolean adult;
        List<Folder> folders = new ArrayList<>();
        List<StoredFile> files = new ArrayList<>();
    }

    static class StoredFile {
        long id;
        String name;
        String ext;
        byte[] data;
        /** Null once deleted. */
        Folder folder;
        /** Account the file was saved from (a saved copy), or null. */
        Account source;
    }

    static class Upload {
        String token;
        Account account;
        Folder folder;
        String name;
        String ext;
        long size;
        String hash;
        boolean sync;
        int syncType;
        long lastModified;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        StoredFile done;
    }

    static class Message {
        int id;
        Account from;
        Account to;
        String title;
        String body;
        Date date = new Date();
        boolean read, spam, fraud, deletedByFrom, deletedByTo;
    }

    final String baseUrl;
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Long, Folder> folders = new HashMap<>();
    final Map<Long, StoredFile> files = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final Map<String, StoredFile> downloadLinks = new HashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    private int nextAccountId = 1001;
    private long nextFolderId = 1;
    private long nextFileId = 1;
    private int nextMessageId = 1;

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---- accounts and sessions ----

    Account findAccountByName(String name) {
        for (Account a : accounts.values()) {
            if (a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    Account findAccount(String id) {
        try {
            return accounts.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Account createAccount(String name, String email, String password) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.name = name;
        a.email = email;
        a.password = password;
        a.root = new Folder();
        a.root.id = 0;
        a.root.name = name;
        a.root.owner = a;
        accounts.put(a.id, a);
        return a;
    }

    Session newSession(Account a) {
        Session s = new Session();
        s.key = UUID.randomUUID().toString().replace("-", "");
        s.account = a;
        sessions.put(s.key, s);
        return s;
    }

    // ---- folders and files ----

    /** Folder "0" is the account's root; other ids are global but must belong to the account. */
    Folder findFolder(Account owner, String id) {
        if (id == null || id.isEmpty() || id.equals("0")) {
            return owner.root;
        }
        try {
            Folder f = folders.get(Long.parseLong(id.trim()));
            return f != null && f.owner == owner ? f : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Folder createFolder(Folder parent, String name) {
        Folder f = new Folder();
        f.id = nextFolderId++;
        f.name = name;
        f.parent = parent;
        f.owner = parent.owner;
        parent.folders.add(f);
        folders.put(f.id, f);
        return f;
    }

    void deleteFolder(Folder f) {
        for (Folder child : new ArrayList<>(f.folders)) {
            deleteFolder(child);
        }
        for (StoredFile file : new ArrayList<>(f.files)) {
            deleteFile(file);
        }
        f.parent.folders.remove(f);
        folders.remove(f.id);
    }

    StoredFile addFile(Folder folder, String name, String ext, byte[] data, Account source) {
        StoredFile f = new StoredFile();
        f.id = nextFileId++;
        f.name = name;
        f.ext = ext;
        f.data = data;
        f.folder = folder;
        f.source = source;
        folder.files.add(f);
        files.put(f.id, f);
        return f;
    }

    void deleteFile(StoredFile f) {
        f.folder.files.remove(f);
        f.folder = null;
        files.remove(f.id);
    }

    static boolean isInside(Folder f, Folder ancestor) {
        for (Folder x = f; x != null; x = x.parent) {
            if (x == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 when the session may see the folder, 12 when the owner's account password is needed, 10
     * when the folder or one above it has a password this session has not given.
     */
    int lockCode(Session s, Folder f) {
        if (f.owner == s.account) {
            return 0;
        }
        if (f.owner.accountPassword != null && !s.unlockedAccounts.contains(f.owner.id)) {
            return 12;
        }
        return lockedFolder(s, f) != null ? 10 : 0;
    }

    /** The nearest folder from f up to the root that has a password not yet given, or null. */
    Folder lockedFolder(Session s, Folder f) {
        for (Folder x = f; x != null; x = x.parent) {
            if (x.password != null && !s.unlockedFolders.contains(x.id)) {
                return x;
            }
        }
        return null;
    }

    Folder backupFolder(Account a) {
        if (a.backupFolder == null || !folders.containsKey(a.backupFolder.id)) {
            a.backupFolder = createFolder(a.root, "Backup");
        }
        return a.backupFolder;
    }

    String newUploadToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String downloadLink(StoredFile f) {
        String token = UUID.randomUUID().toString().replace("-", "");
        downloadLinks.put(token, f);
        return baseUrl + "/dl/" + token;
    }

    // ---- messages ----

    Message addMessage(Account from, Account to, String title, String body) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.from = from;
        m.to = to;
        m.title = title == null ? "" : title;
        m.body = body == null ? "" : body;
        messages.put(m.id, m);
        return m;
    }

    // ---- JSON shapes ----

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static String mediaType(String ext) {
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": case "png": case "bmp": case "webp":
                return "Image";
            case "gif":
                return "AnimatedGif";
            case "mp4": case "avi": case "mkv": case "mov": case "3gp": case "webm": case "wmv":
                return "Video";
            case "mp3": case "wav": case "ogg": case "flac": case "m4a": case "aac": case "wma":
                return "Music";
            case "pdf": case "doc": case "docx": case "txt": case "odt": case "rtf": case "xls":
            case "xlsx": case "ppt": case "pptx": case "epub":
                return "Document";
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return "Archive";
            case "apk": case "exe": case "jar":
                return "Application";
            default:
                return "Undefined";
        }
    }

    static String fullName(String name, String ext) {
        return ext == null || ext.isEmpty() ? name : name + "." + ext;
    }

    static String human(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
        if (bytes >= 1024L * 1024) {
            return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024));
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.2f kB", bytes / 1024.0);
        }
        return bytes + " B";
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** AccountBalance object: the keys of LoginResponse.AccountTransfer2 / AccountTransfer. */
    static Map<String, Object> transferJson(Account a) {
        String balance = human(a.quotaLeft);
        return map("QuotaPeriodical", INITIAL_QUOTA, "QuotaLeft", a.quotaLeft, "QuotaAdditional", 0,
                "HasUnlimitedTransfer", false, "BalanceInfo", balance, "BalanceInfoShort", balance,
                "PointsAvailable", false, "Points", 0, "PointsInfo", "0 points",
                "DownloadsQouta", 0, "DownloadsAvailable", false);
    }

    static Map<String, Object> accountRef(Account a) {
        return map("Id", String.valueOf(a.id), "Name", a.name, "AvatarUrl", a.avatarUrl);
    }

    static String folderId(Folder f) {
        return String.valueOf(f.id);
    }

    boolean isFree(Account viewer, StoredFile f) {
        return f.folder.owner == viewer || viewer.paidFiles.contains(f.id);
    }

    /** One file as the app's parsers read it (SavedFilesParser keys plus owner and folder). */
    Map<String, Object> fileJson(Account viewer, StoredFile f) {
        String type = mediaType(f.ext);
        String stream = baseUrl + "/stream/" + f.id;
        boolean picture = type.equals("Image") || type.equals("AnimatedGif");
        return map("FileId", f.id, "FileName", f.name, "FileType", f.ext, "Size", (long) f.data.length,
                "MediaType", type, "ThumbnailImg", picture ? stream : "",
                "SmallThumbnailImg", picture ? stream : "", "StreamingUrl", stream,
                "IsFileFreeForUser", isFree(viewer, f), "IsCopied", f.source != null,
                "IsForAdult", false, "FolderId", folderId(f.folder), "FolderName", f.folder.name,
                "Owner", accountRef(f.folder.owner),
                "SourceAccount", f.source != null ? accountRef(f.source) : null);
    }

    static Map<String, Object> folderJson(Folder f) {
        return map("FolderId", folderId(f), "FolderName", f.name, "HasPassword", f.password != null,
                "IsForAdult", f.adult);
    }

    static Map<String, Object> messageJson(Message m, boolean withBody) {
        String plain = m.body.replaceAll("<[^>]*>", "");
        String intro = plain.length() > 100 ? plain.substring(0, 100) : plain;
        return map("Id", m.id, "Title", m.title, "Intro", intro, "Body", withBody ? m.body : null,
                "Date", date(m.date), "From", accountRef(m.from), "SentTo", accountRef(m.to),
                "Properties", map("IsRead", m.read, "IsSpam", m.spam, "IsFraud", m.fraud,
                        "IsAdministrativeMessage", false));
    }

    /** Sublist for a 1-based page; pages below 1 count as page 1. */
    static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(page - 1, 0) * PAGE_SIZE;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(from + PAGE_SIZE, all.size())));
    }

    static boolean hasNextPage(List<?> all, int page) {
        return Math.max(page, 1) * PAGE_SIZE < all.size();
    }
}
