/*
 * Stand-in for the app's backend (part 3 of 3): the server's data. It stands in for the real
 * server's accounts, sign-in tokens, user-course records (Point, Progress, Favourite, Certificate)
 * and wallets, kept in memory. Point wallets are the sum of a user's Point records in a course;
 * certificate wallets follow the Certificate records. Billing is not rebuilt: every account is
 * unpaid; only a test's own code may mark an account paid (BackendStub.account(id).paid).
 */
package stubs.backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStore {

    static final int TOKEN_DAYS = 30;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?\\d+)\\)/");

    public static final class Account {
        int userId;
        String userName;
        String password;
        String oauthKey;
        String name = "";
        String email;
        boolean emailVerified;
        String mobile;
        boolean mobileVerified;
        String avatarPath;
        Long birthday;
        int gender = -1;
        String createdOn;
        String modifiedOn;
        String loginDate;
        public boolean paid;
    }

    static final class Session {
        String tokenId;
        int userId;
        String appId;
        Instant createdOn;
        Instant expiredOn;
    }

    static final class Record {
        int userCourseId;
        int userId;
        int courseId;
        int keyValue;
        int dataValue;
        String type;
        String createdOn;
    }

    private final CourseContent content;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private int nextUserId;
    private int nextRecordId;

    BackendStore(CourseContent content) {
        this.content = content;
        seed();
    }

    /** Back to the seeded state: the demo account and two classmates with points in course 12. */
    synchronized void seed() {
        accounts.clear();
        sessions.clear();
        records.clear();
        nextUserId = 1001;
        nextRecordId = 1;
        Account demo = seedAccount(BackendStub.DEMO_USER, BackendStub.DEMO_PASSWORD, "Nguyễn Minh Anh", LocalDate.of(2015, 3, 15), 0);
        demo.mobile = "0901234567";
        demo.mobileVerified = true;
        demo.avatarPath = "/data/math3/img/avatar.png";
        Account ngoc = seedAccount("ngoc@example.com", "123456", "Trần Bảo Ngọc", LocalDate.of(2015, 8, 2), 0);
        Account huy = seedAccount("huy@example.com", "123456", "Lê Gia Huy", LocalDate.of(2015, 11, 20), 1);
        saveRecord(ngoc.userId, 12, 1011, 25, "Point");
        saveRecord(ngoc.userId, 12, 1012, 20, "Point");
        saveRecord(ngoc.userId, 12, 101, 2, "Progress");
        saveRecord(huy.userId, 12, 1011, 15, "Point");
        saveRecord(huy.userId, 12, 101, 1, "Progress");
    }

    private Account seedAccount(String email, String password, String name, LocalDate birthday, int gender) {
        Account a = newAccount(email);
        a.password = password;
        a.name = name;
        a.email = email;
        a.emailVerified = true;
        a.birthday = birthday.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        a.gender = gender;
        return a;
    }

    private Account newAccount(String userName) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.userName = userName;
        a.createdOn = now();
        a.modifiedOn = a.createdOn;
        accounts.put(a.userId, a);
        return a;
    }

    static String now() {
        return LocalDateTime.now().format(ISO);
    }

    static String msDate(long ms) {
        return "/Date(" + ms + ")/";
    }

    /** Phone numbers are kept as the app writes them: "+84..." becomes "0...". */
    private static String phone(String s) {
        String p = s.replaceAll("[\\s.\\-]", "");
        return p.startsWith("+84") ? "0" + p.substring(3) : p;
    }

    private Account findByLogin(String login) {
        String l = login.trim();
        for (Account a : accounts.values()) {
            if (l.equalsIgnoreCase(a.userName) || l.equalsIgnoreCase(a.email)
                    || (a.mobile != null && a.mobile.equals(phone(l)))) return a;
        }
        return null;
    }

    /* ---------------------------------- accounts and tokens ---------------------------------- */

    synchronized Session login(String userName, String password, String appId) {
        if (isBlank(userName) || isBlank(password))
            throw new ApiError(400, "InvalidRequest", "Vui lòng nhập tài khoản và mật khẩu.");
        Account a = findByLogin(userName);
        if (a == null) throw new ApiError(400, "UserNotFound", "Tài khoản không tồn tại.");
        if (a.password == null || !a.password.equals(password))
            throw new ApiError(400, "InvalidPassword", "Mật khẩu không đúng, vui lòng thử lại.");
        return newSession(a, appId);
    }

    /** The provider's token names the account; a new name opens a new account with no profile. */
    synchronized Session oauthLogin(String accessToken, String provider, String appId) {
        if (isBlank(accessToken) || isBlank(provider))
            throw new ApiError(400, "InvalidRequest", "Thiếu mã xác thực của tài khoản liên kết.");
        if (!"Facebook".equalsIgnoreCase(provider) && !"Google".equalsIgnoreCase(provider))
            throw new ApiError(400, "InvalidProvider", "Không hỗ trợ đăng nhập bằng " + provider + ".");
        String key = provider.toLowerCase(Locale.US) + ":" + accessToken;
        Account found = null;
        for (Account a : accounts.values()) if (key.equals(a.oauthKey)) found = a;
        if (found == null) {
            String tag = accessToken.replaceAll("[^A-Za-z0-9]", "");
            found = newAccount(provider.toLowerCase(Locale.US) + "_" + tag.substring(0, Math.min(24, tag.length())));
            found.oauthKey = key;
        }
        return newSession(found, appId);
    }

    synchronized Session signUp(String userName, String password, String appId) {
        if (isBlank(userName) || isBlank(password))
            throw new ApiError(400, "InvalidRequest", "Vui lòng nhập tài khoản và mật khẩu.");
        String login = userName.trim();
        boolean isEmail = login.contains("@");
        if (isEmail ? !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : !phone(login).matches("0\\d{8,10}"))
            throw new ApiError(400, "InvalidUserName", "Email hoặc số điện thoại không hợp lệ.");
        if (findByLogin(login) != null)
            throw new ApiError(400, "UserExists", "Tài khoản này đã được đăng ký.");
        Account a = newAccount(isEmail ? login : phone(login));
        a.password = password;
        if (isEmail) {
            a.email = login;
            a.emailVerified = true;
        } else {
            a.mobile = phone(login);
            a.mobileVerified = true;
        }
        return newSession(a, appId);
    }

    private Session newSession(Account a, String appId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02x", x));
        Session s = new Session();
        s.tokenId = id.toString();
        s.userId = a.userId;
        s.appId = isBlank(appId) ? "com.nornelin.math.three.android" : appId;
        s.createdOn = Instant.now();
        s.expiredOn = s.createdOn.plus(TOKEN_DAYS, ChronoUnit.DAYS);
        sessions.put(s.tokenId, s);
        a.loginDate = now();
        return s;
    }

    /** The account of a token that exists and has not expired, else null. */
    synchronized Account accountOf(String tokenId) {
        if (isBlank(tokenId)) return null;
        Session s = sessions.get(tokenId.trim());
        if (s == null || Instant.now().isAfter(s.expiredOn)) return null;
        return accounts.get(s.userId);
    }

    Account requireAccount(String tokenId) {
        Account a = accountOf(tokenId);
        if (a == null) throw new ApiError(401, "InvalidToken", "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.");
        return a;
    }

    synchronized Account account(int userId) {
        return accounts.get(userId);
    }

    synchronized void expireTokens(int userId) {
        for (Session s : sessions.values()) if (s.userId == userId) s.expiredOn = Instant.now().minusSeconds(1);
    }

    /** Name, Birthday and Gender, each only when sent; nothing changes unless all are valid. */
    synchronized void updateProfile(Account a, String name, String birthday, String gender) {
        if (name != null && name.trim().isEmpty()) throw new ApiError(400, "InvalidName", "Bạn chưa nhập tên.");
        Long ms = birthday == null ? null : parseDate(birthday);
        if (birthday != null && (ms == null || ms > Instant.now().toEpochMilli()))
            throw new ApiError(400, "InvalidBirthday", "Ngày sinh không hợp lệ.");
        Integer g = null;
        if (gender != null) {
            try {
                g = Integer.parseInt(gender.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "InvalidGender", "Giới tính không hợp lệ.");
            }
        }
        if (name != null) a.name = name.trim();
        if (ms != null) a.birthday = ms;
        if (g != null) a.gender = g;
        a.modifiedOn = now();
    }

    /** "/Date(ms)/" or "yyyy-MM-dd'T'HH:mm:ss" (local time), as the app writes dates. */
    static Long parseDate(String s) {
        Matcher m = MS_DATE.matcher(s.trim());
        if (m.matches()) return Long.parseLong(m.group(1));
        try {
            return LocalDateTime.parse(s.trim(), ISO).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /* ------------------------------------- JSON of accounts ----------------------------------- */

    JsonObject tokenJson(Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("TokenId", s.tokenId);
        o.addProperty("AppId", s.appId);
        o.addProperty("UserId", s.userId);
        o.addProperty("Code", "");
        o.addProperty("ExpiredOn", LocalDateTime.ofInstant(s.expiredOn, ZoneId.systemDefault()).format(ISO));
        o.addProperty("CreatedOn", LocalDateTime.ofInstant(s.createdOn, ZoneId.systemDefault()).format(ISO));
        o.addProperty("Scope", "");
        return o;
    }

    synchronized JsonObject profileJson(Account a, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("UserId", a.userId);
        o.addProperty("Name", a.name);
        o.addProperty("Email", a.email);
        o.addProperty("EmailVerified", a.emailVerified);
        o.addProperty("AvatarUrl", a.avatarPath == null ? null : base + a.avatarPath);
        o.addProperty("Birthday", a.birthday == null ? null : msDate(a.birthday));
        o.addProperty("Gender", a.gender);
        o.addProperty("Mobile", a.mobile);
        o.addProperty("MobileVerified", a.mobileVerified);
        o.addProperty("Location", "");
        o.addProperty("Title", "");
        o.addProperty("Note", "");
        o.addProperty("ModifiedOn", a.modifiedOn);
        o.addProperty("CreatedOn", a.createdOn);
        o.addProperty("MetaData", "{}");
        o.addProperty("IdCardVerified", false);
        o.addProperty("UserName", a.userName);
        o.addProperty("Status", 1);
        o.addProperty("LoginDate", a.loginDate);
        o.addProperty("CourseId", 12);
        return o;
    }

    JsonObject userJson(Account a, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("AvatarUrl", a == null || a.avatarPath == null ? null : base + a.avatarPath);
        o.addProperty("CDN", base);
        o.addProperty("IsAuthenticated", a != null);
        o.addProperty("Name", a == null ? null : a.name);
        o.addProperty("UserId", a == null ? 0 : a.userId);
        o.addProperty("UserName", a == null ? null : a.userName);
        return o;
    }

    synchronized JsonObject courseJson(CourseContent.Course c, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("CourseId", c.courseId);
        o.addProperty("IsSubscription", a != null && a.paid);
        o.addProperty("Name", c.name);
        o.addProperty("Type", c.type);
        return o;
    }

    /** Unpaid accounts have none; a paid one has a month that started today. */
    synchronized List<JsonObject> subscriptions(Account a) {
        List<JsonObject> list = new ArrayList<>();
        if (!a.paid) return list;
        long start = Instant.now().toEpochMilli();
        JsonObject o = new JsonObject();
        o.addProperty("SubscriptionId", a.userId);
        o.addProperty("UserId", a.userId);
        o.addProperty("ProductId", 1);
        o.addProperty("StartDate", msDate(start));
        o.addProperty("ExpiryDate", msDate(start + 30L * 24 * 3600 * 1000));
        o.addProperty("Sku", "math3.month");
        o.addProperty("Name", "Toán lớp 3 (1 tháng)");
        o.addProperty("Status", 1);
        o.addProperty("AutoRenewing", false);
        o.addProperty("Quantity", 1);
        o.addProperty("MetaData", "{}");
        list.add(o);
        return list;
    }

    /* --------------------------------- user-course records ----------------------------------- */

    private static final String[] TYPES = {"Point", "Progress", "Favourite", "Certificate"};

    /** One record per user, course, type and key; a new value replaces the old one. */
    synchronized Record saveRecord(int userId, int courseId, int key, int value, String type) {
        String canonical = null;
        for (String t : TYPES) if (t.equalsIgnoreCase(type)) canonical = t;
        if (canonical == null) throw new ApiError(400, "InvalidType", "Loại dữ liệu không hợp lệ: " + type + ".");
        for (Record r : records) {
            if (r.userId == userId && r.courseId == courseId && r.keyValue == key && r.type.equals(canonical)) {
                r.dataValue = value;
                return r;
            }
        }
        Record r = new Record();
        r.userCourseId = nextRecordId++;
        r.userId = userId;
        r.courseId = courseId;
        r.keyValue = key;
        r.dataValue = value;
        r.type = canonical;
        r.createdOn = now();
        records.add(r);
        return r;
    }

    synchronized List<JsonObject> records(int userId, int courseId, String type) {
        List<JsonObject> list = new ArrayList<>();
        for (Record r : records) {
            if (r.userId == userId && r.courseId == courseId && (isBlank(type) || r.type.equalsIgnoreCase(type)))
                list.add(recordJson(r));
        }
        return list;
    }

    static JsonObject recordJson(Record r) {
        JsonObject o = new JsonObject();
        o.addProperty("UserCourseId", r.userCourseId);
        o.addProperty("UserId", r.userId);
        o.addProperty("CourseId", r.courseId);
        o.addProperty("KeyValue", r.keyValue);
        o.addProperty("DataValue", r.dataValue);
        o.addProperty("Type", r.type);
        o.addProperty("CreatedOn", r.createdOn);
        return o;
    }

    /* ----------------------------------------- wallets ---------------------------------------- */

    /**
     * A user's wallets in one course: the Point wallet (sum of the Point records, present once there
     * is one) and one Certificate wallet per Certificate record (Balance = the record's value).
     */
    synchronized List<JsonObject> wallets(Account a, CourseContent.Course c, String base) {
        List<JsonObject> list = new ArrayList<>();
        int balance = 0;
        String first = null;
        String last = null;
        for (Record r : records) {
            if (r.userId != a.userId || r.courseId != c.courseId) continue;
            if (r.type.equals("Point")) {
                balance += r.dataValue;
                if (first == null) first = r.createdOn;
                last = r.createdOn;
            }
        }
        if (first != null) {
            JsonObject w = wallet(a, c, base, "Point", balance, c.name, first, last);
            w.addProperty("WalletId", a.userId * 100 + c.courseId);
            list.add(w);
        }
        for (Record r : records) {
            if (r.userId != a.userId || r.courseId != c.courseId || !r.type.equals("Certificate") || r.dataValue <= 0)
                continue;
            JsonObject node = c.nodes.get(r.keyValue);
            String title = "Chứng chỉ: " + (node == null ? c.name : node.get("Name").getAsString());
            JsonObject w = wallet(a, c, base, "Certificate", r.dataValue, title, r.createdOn, r.createdOn);
            w.addProperty("WalletId", 1000000 + r.userCourseId);
            list.add(w);
        }
        return list;
    }

    private JsonObject wallet(Account a, CourseContent.Course c, String base, String type, int balance,
                              String title, String createdOn, String modifiedOn) {
        JsonObject o = new JsonObject();
        o.addProperty("UserId", a.userId);
        o.addProperty("CourseId", c.courseId);
        o.addProperty("Status", 1);
        o.addProperty("Balance", balance);
        o.addProperty("Name", isBlank(a.name) ? null : a.name);
        o.addProperty("Description", "");
        o.addProperty("Type", type);
        o.addProperty("CreatedOn", createdOn);
        o.addProperty("ModifiedOn", modifiedOn);
        o.addProperty("MetaData", title);
        o.addProperty("AvatarUrl", a.avatarPath == null ? null : base + a.avatarPath);
        return o;
    }

    /** One user's wallets in every course of the given course type (all types when blank). */
    synchronized List<JsonObject> userWallets(int userId, String courseType, String type, String base) {
        List<JsonObject> list = new ArrayList<>();
        Account a = accounts.get(userId);
        if (a == null) return list;
        for (CourseContent.Course c : content.courses()) {
            if (!isBlank(courseType) && !courseType.equalsIgnoreCase(c.type)) continue;
            for (JsonObject w : wallets(a, c, base)) {
                if (isBlank(type) || type.equalsIgnoreCase(w.get("Type").getAsString())) list.add(w);
            }
        }
        return list;
    }

    /** A course's board: every user's wallets of that type (Point when blank), by Balance if asked. */
    synchronized List<JsonObject> board(CourseContent.Course c, String type, String sort, String base) {
        String t = isBlank(type) ? "Point" : type;
        List<JsonObject> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            for (JsonObject w : wallets(a, c, base)) if (t.equalsIgnoreCase(w.get("Type").getAsString())) list.add(w);
        }
        if ("Balance".equalsIgnoreCase(sort)) {
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject x, JsonObject y) {
                    return Integer.compare(y.get("Balance").getAsInt(), x.get("Balance").getAsInt());
                }
            });
        }
        return list;
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** An answer the server refuses: HTTP status plus the {"Error","Message"} body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String error;

        ApiError(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }
}
