// Test support (stubs/), not part of the app: a small working replacement of the app's server for the
// launcher and the tests. It is not the real server.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A small working replacement of the app's server for the launcher and the tests, NOT the real
 * server. It listens on 127.0.0.1:8089 (the app's base URL setting) and serves both the main API
 * (CVMService/..., User/..., SMS/...) and the check-in API (the *.svc paths) on that one port: its
 * GetOptionsForMobileApp answer gives its own address as CvmServerUrl. Only the endpoints the app
 * calls are served, in the JSON shapes of the app's models (main answers: lowerCamel top-level
 * keys; *.svc answers and the main answers' "response": the models' PascalCase keys).
 *
 * Every answer is computed from the request and the server's state, which starts from the seed
 * file stub-seed.json on the class path (branches, departments, service groups and services,
 * opening hours, appointment settings, feedback questions). Result codes of the *.svc style
 * answers: 0 success, -2 unknown branch, -3 service unknown or not offered there for this
 * purpose, -4 day or time not bookable, -5 slot taken, -6 no such appointment, -7 unknown
 * department, -45 / -46 minimum gap to the customer's other appointment of the same service /
 * of any service is broken (the gaps are the appointment settings).
 */
public class CvmStubServer {

    public static final int PORT = 8089;

    /** The operation codes the app's CVMService/CallService envelope carries in "Service". */
    private static final String OP_TAKE = "VYCARFQDCX";
    private static final String OP_DELETE = "CRUHWMACQB";
    private static final String OP_ISSUE = "ZRQJFJZOXO";

    /** The stub's own path on which it gives the port up to the stub of another class loader. */
    private static final String HANDOVER = "stubs.CvmStubServer/handover";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private static CvmStubServer instance;

    private HttpServer http;
    private volatile boolean handedOver;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();

    // seed
    private JsonObject seed;
    private final Map<Integer, JsonObject> branches = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> services = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> departments = new LinkedHashMap<>();
    private int verificationType;
    private int groupServices;

    // state
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> languages = new HashMap<>();
    private final Map<String, List<String>> notificationStatuses = new HashMap<>();
    private final Map<String, List<JsonObject>> feedbackAnswers = new HashMap<>();
    private final List<Appointment> appointments = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Visit> visits = new ArrayList<>();
    private final Map<Integer, Integer> ticketCounters = new HashMap<>();
    private final Map<Integer, Integer> appointmentCounters = new HashMap<>();
    private int visitCounter;
    private String lastSms;
    private final Set<String> noContent = new HashSet<>();

    private static final class User {
        String deviceId = "";
        boolean verified;
    }

    private static final class Appointment {
        int branch;
        int service;
        LocalDate day;
        LocalTime time;
        String fullNumber;
        String localNumber;
        String ticketNumber;
        boolean checkedIn;
    }

    private static final class Ticket {
        int branch;
        int service;
        LocalDate day;
        String language;
    }

    private static final class Visit {
        String id;
        String fullNumber;
        int branch;
        boolean due = true;
    }

    private CvmStubServer() {
        reset();
    }

    /** Starts the server once on 127.0.0.1:8089 and returns it; later calls return the same one. */
    public static synchronized CvmStubServer start() {
        if (instance == null || instance.handedOver) {
            CvmStubServer server = new CvmStubServer();
            try {
                server.http = bind();
                server.http.createContext("/", server::handle);
                // Started from a daemon thread, so its dispatcher thread is a daemon too and does not
                // keep the JVM alive after the tests or the launcher.
                Thread starter = new Thread(server.http::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stub server cannot listen on 127.0.0.1:" + PORT, e);
            }
            instance = server;
        }
        return instance;
    }

    /**
     * Binds the port. When it is taken by the stub server of another class loader (another
     * Robolectric sandbox), that server is asked to hand the port over first.
     */
    private static HttpServer bind() throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (attempt == 20) {
                    throw e;
                }
                if (attempt == 0) {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + HANDOVER).openConnection();
                        c.setRequestMethod("POST");
                        c.getResponseCode();
                    } catch (IOException ignored) {
                        // not a stub server: the retries below fail with the BindException
                    }
                }
                Thread.sleep(100);
            }
        }
    }

    /** Puts the state back to the seed (tests call it in @Before). */
    public synchronized void reset() {
        try (InputStream in = CvmStubServer.class.getResourceAsStream("/stub-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("stub-seed.json is not on the class path");
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        index("branches", branches);
        index("services", services);
        index("groups", groups);
        index("departments", departments);
        verificationType = setting("VerificationType");
        groupServices = setting("GroupServices");
        users.clear();
        smsCodes.clear();
        captchas.clear();
        languages.clear();
        notificationStatuses.clear();
        feedbackAnswers.clear();
        appointments.clear();
        tickets.clear();
        visits.clear();
        ticketCounters.clear();
        appointmentCounters.clear();
        visitCounter = 0;
        lastSms = null;
        noContent.clear();
    }

    // ---- accessors for the tests and the launcher ----

    public String baseUrl() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    /** The text of the last "SMS" sent (a verification code), or null. */
    public synchronized String lastSms() {
        return lastSms;
    }

    /** The verification code last sent to the full number (country code + number), or null. */
    public synchronized String smsCodeFor(String fullNumber) {
        return smsCodes.get(digits(fullNumber));
    }

    /** The text of the captcha last sent for the full number, or null. */
    public synchronized String captchaTextFor(String fullNumber) {
        return captchas.get(digits(fullNumber));
    }

    /** 0: none, 1: SMS code, 2: captcha. */
    public synchronized void setVerificationType(int verificationType) {
        this.verificationType = verificationType;
    }

    public synchronized void setGroupServices(int groupServices) {
        this.groupServices = groupServices;
    }

    /** Registers the full number as a verified user of the device, as a finished sign-up leaves it. */
    public synchronized void registerUser(String fullNumber, String deviceId) {
        User user = users.computeIfAbsent(digits(fullNumber), k -> new User());
        user.deviceId = deviceId;
        user.verified = true;
    }

    /** Withdraws a department, as when it closes after the app has listed it. */
    public synchronized void removeDepartment(int departmentId) {
        departments.remove(departmentId);
    }

    /** Adds a visit whose feedback is due; returns its VisitID. */
    public synchronized String addVisit(String fullNumber, int branchId) {
        if (!branches.containsKey(branchId)) {
            throw new IllegalArgumentException("unknown branch " + branchId);
        }
        return newVisit(digits(fullNumber), branchId).id;
    }

    public synchronized int dueVisitCount(String fullNumber) {
        return (int) visits.stream().filter(v -> v.due && v.fullNumber.equals(digits(fullNumber))).count();
    }

    /** The device id registered for the full number (SaveUser, OTPVerification, UpdateDeviceId), or null. */
    public synchronized String deviceIdFor(String fullNumber) {
        User user = users.get(digits(fullNumber));
        return user == null ? null : user.deviceId;
    }

    /** The language last set through User/UpdateLanguage for the device, or null. */
    public synchronized String languageFor(String deviceId) {
        return languages.get(deviceId);
    }

    /** The statuses (YES/NO/LATER) sent through CVMService/UpdateNotificationStatus for the number. */
    public synchronized List<String> notificationStatusesFor(String fullNumber) {
        return new ArrayList<>(notificationStatuses.getOrDefault(digits(fullNumber), List.of()));
    }

    /** The answers stored by SubmitFeedback for the contact number, as sent (SubmitAnswerInfo items). */
    public synchronized List<JsonObject> feedbackAnswersFor(String fullNumber) {
        return new ArrayList<>(feedbackAnswers.getOrDefault(digits(fullNumber), List.of()));
    }

    /** The LanguageIn of each ticket issued, in order. */
    public synchronized List<String> ticketLanguages() {
        List<String> list = new ArrayList<>();
        tickets.forEach(t -> list.add(t.language));
        return list;
    }

    /** The number's booked appointments as "branchId serviceId dd/MM/yyyy HH:mm ticketNumber". */
    public synchronized List<String> appointmentsOf(String fullNumber) {
        List<String> list = new ArrayList<>();
        for (Appointment a : appointments) {
            if (a.fullNumber.equals(digits(fullNumber))) {
                list.add(a.branch + " " + a.service + " " + DAY.format(a.day) + " " + TIME.format(a.time) + " " + a.ticketNumber);
            }
        }
        return list;
    }

    /** The next request on the path is answered "204 No Content", with no body, as a server may answer. */
    public synchronized void answerNoContent(String path) {
        noContent.add(path);
    }

    /** Books a slot for the number, as a TakeAppointment before the test would have; returns the ticket number. */
    public synchronized String addAppointment(String fullNumber, int branchId, int serviceId, String day, String time) {
        Appointment a = new Appointment();
        a.branch = branchId;
        a.service = serviceId;
        a.day = parseDay(day);
        a.time = parseTime(time);
        a.fullNumber = digits(fullNumber);
        a.localNumber = a.fullNumber;
        a.ticketNumber = String.format(Locale.ENGLISH, "AP%03d", appointmentCounters.merge(branchId, 1, Integer::sum));
        appointments.add(a);
        return a.ticketNumber;
    }

    // ---- HTTP ----

    /** Error answers (HTTP 400, 404, 500) carry a clsError body: {Code, Description}. */
    private void handle(HttpExchange exchange) throws IOException {
        int httpCode = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = object(body.isBlank() ? null : JsonParser.parseString(body));
            synchronized (this) {
                if (noContent.remove(path)) {
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    return;
                }
                answer = path.equals(HANDOVER) ? handOver() : route(path, in, query);
            }
            if (answer == null) {
                httpCode = 404;
                answer = map("Code", -2, "Description", "Not found: " + path);
            } else if (answer instanceof Refusal) {
                httpCode = 400;
                answer = map("Code", ((Refusal) answer).code, "Description", ((Refusal) answer).description);
            }
        } catch (JsonParseException e) {
            httpCode = 400;
            answer = map("Code", -2, "Description", "Malformed JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            httpCode = 500;
            answer = map("Code", -1, "Description", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpCode, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A request the server refuses: an HTTP 400 answer. */
    private static final class Refusal {
        final int code;
        final String description;

        Refusal(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }

    private Object route(String path, JsonObject in, Map<String, String> query) {
        switch (path) {
            case "CVMService/GetOptionsForMobileApp": return options();
            case "CVMService/CallService": return callService(in);
            case "CVMService/ValidDevice": return validDevice(in);
            case "CVMService/UpdateNotificationStatus": return notificationStatus(in);
            case "CVMService/GetFeedbackList": return feedbackList(query);
            case "User/SaveUser": return saveUser(in);
            case "User/UpdateLanguage": return updateLanguage(in);
            case "User/UpdateDeviceId": return updateDeviceId(in);
            case "SMS/OTPVerification": return verify(in);
            case "CustomerVisitService.svc/JSON/GetBranches": return branchList(in);
            case "CustomerVisitService.svc/JSON/GetDepartments": return departmentList(in);
            case "CustomerVisitService.svc/JSON/GetAppointmentSettings": return appointmentSettings(in);
            case "CustomerAppointmentService.svc/JSON/GetAvailableServicesInfo": return appointmentServices(in);
            case "CustomerAppointmentService.svc/JSON/GetAvailableServicesInfoUnderGroups": return serviceGroups(in, true);
            case "CustomerTicketingService.svc/JSON/GetAvailableServicesInfoUnderGroups": return serviceGroups(in, false);
            case "CustomerAppointmentService.svc/JSON/GetAvailableDaysToTakeAppointment": return availableDays(in);
            case "CustomerAppointmentService.svc/JSON/GetDayAvailableTimesToTakeAppointment": return availableTimes(in);
            case "CustomerAppointmentService.svc/JSON/CheckInAppointment": return checkIn(in);
            case "CustomerFeedbackAPI.svc/GetFeedbackQuestions": return feedbackQuestions(query);
            case "CustomerFeedbackAPI.svc/SubmitFeedback": return submitFeedback(in);
            case "MarketingService.svc/GetAdvertisementIncludingImage": return advertisement(query);
            default: return null;
        }
    }

    private Object handOver() {
        handedOver = true;
        Thread stopper = new Thread(() -> http.stop(0));
        stopper.setDaemon(true);
        stopper.start();
        return map("status", "success");
    }

    // ---- main API ----

    private Object options() {
        return map("status", "success", "data", map(
                "CvmServerUrl", baseUrl(),
                "VerificationType", String.valueOf(verificationType),
                "GroupServices", String.valueOf(groupServices),
                "BypassSmsVerification", verificationType == 0 ? "1" : "0"));
    }

    /** Take, delete or issue, by the operation code in "Service"; the customer is the envelope's number. */
    private Object callService(JsonObject in) {
        JsonElement dataElement = in.get("Data");
        JsonObject data = object(dataElement != null && dataElement.isJsonPrimitive()
                ? JsonParser.parseString(dataElement.getAsString()) : dataElement);
        String local = digits(text(in, "Mobilenumber"));
        String full = digits(text(in, "CountryCode")) + local;
        if (local.isEmpty()) {
            return map("status", "error", "message", "No customer number in the request");
        }
        switch (text(in, "Service")) {
            case OP_TAKE: return map("status", "success", "response", takeAppointment(data, full, local));
            case OP_DELETE: return map("status", "success", "response", deleteAppointment(data, full));
            case OP_ISSUE: return map("status", "success", "response", issueTicket(data, full));
            default: return map("status", "error", "message", "Unknown operation: " + text(in, "Service"));
        }
    }

    private Object takeAppointment(JsonObject data, String full, String local) {
        String resultKey = "TakeAppointmentResult";
        JsonObject branch = branches.get(number(data, "BranchIDIn"));
        JsonObject service = services.get(number(data, "ServiceIDIn"));
        int check = checkBranchService(branch, service, true);
        if (check != 0) {
            return result(resultKey, check);
        }
        int branchId = id(branch);
        int serviceId = id(service);
        LocalDate day = parseDay(text(data, "AppointmentDayIn"));
        LocalTime time = parseTime(text(data, "AppointmentTimeIn"));
        if (day == null || time == null || !inWindow(day) || !slots(branch, day).contains(time)) {
            return result(resultKey, -4);
        }
        if (slotTaken(branchId, serviceId, day, time)) {
            return result(resultKey, -5);
        }
        LocalDateTime when = LocalDateTime.of(day, time);
        for (int sameService = 1; sameService >= 0; sameService--) {
            for (Appointment a : appointments) {
                if (a.fullNumber.equals(full) && (sameService == 0 || a.service == serviceId)) {
                    long minutes = Math.abs(Duration.between(LocalDateTime.of(a.day, a.time), when).toMinutes());
                    if (minutes < setting(sameService == 1 ? "MinTimeBetweenConsecutiveAppointmentsSameService"
                            : "MinTimeBetweenConsecutiveAppointments")) {
                        return result(resultKey, sameService == 1 ? -45 : -46);
                    }
                }
            }
        }
        Appointment a = new Appointment();
        a.branch = branchId;
        a.service = serviceId;
        a.day = day;
        a.time = time;
        a.fullNumber = full;
        a.localNumber = local;
        a.ticketNumber = String.format(Locale.ENGLISH, "AP%03d", appointmentCounters.merge(branchId, 1, Integer::sum));
        appointments.add(a);
        Map<String, Object> answer = result(resultKey, 0);
        answer.put("AppointmentTicketInfoOut", map("AppointmentDay", DAY.format(day),
                "AppointmentTime", TIME.format(time), "TicketNumber", a.ticketNumber));
        return answer;
    }

    /** Frees the customer's booked slot at that day and time (branch and service too when not 0). */
    private Object deleteAppointment(JsonObject data, String full) {
        int branchId = number(data, "BranchIDIn");
        int serviceId = number(data, "ServiceIDIn");
        LocalDate day = parseDay(text(data, "AppointmentDayIn"));
        LocalTime time = parseTime(text(data, "AppointmentTimeIn"));
        if (day == null || time == null) {
            return result("DeleteAppointmentResult", -4);
        }
        for (Appointment a : appointments) {
            if (a.fullNumber.equals(full) && a.day.equals(day) && a.time.equals(time) && !a.checkedIn
                    && (branchId == 0 || a.branch == branchId) && (serviceId == 0 || a.service == serviceId)) {
                appointments.remove(a);
                return result("DeleteAppointmentResult", 0);
            }
        }
        return result("DeleteAppointmentResult", -6);
    }

    /** The branch's next ticket number; the waiting count is the customers ahead for that service today. */
    private Object issueTicket(JsonObject data, String full) {
        JsonObject branch = branches.get(number(data, "BranchIDIn"));
        JsonObject service = services.get(number(data, "ServiceIDIn"));
        int check = checkBranchService(branch, service, false);
        if (check != 0) {
            return result("IssueTicketResult", check);
        }
        int waiting = waiting(id(branch), id(service));
        Ticket ticket = new Ticket();
        ticket.branch = id(branch);
        ticket.service = id(service);
        ticket.day = LocalDate.now();
        ticket.language = text(data, "LanguageIn");
        tickets.add(ticket);
        newVisit(full, ticket.branch);
        String ticketNumber = String.format(Locale.ENGLISH, "%s%03d", service.get("Prefix").getAsString(),
                ticketCounters.merge(ticket.branch, 1, Integer::sum));
        Map<String, Object> answer = result("IssueTicketResult", 0);
        answer.put("TicketInfoOut", map("TicketNumber", ticketNumber, "NumberOfWaitingCustomers", waiting,
                "Service", serviceNames(service)));
        return answer;
    }

    private Object saveUser(JsonObject in) {
        String countryCode = text(in, "CountryCode").trim();
        String mobile = text(in, "Mobilenumber").trim();
        if (!countryCode.matches("\\+?[0-9]{1,4}") || !mobile.matches("[0-9]{6,12}")) {
            return map("status", "Invalid mobile number");
        }
        String full = digits(countryCode) + mobile;
        User user = users.computeIfAbsent(full, k -> new User());
        user.deviceId = text(in, "DeviceId");
        user.verified = verificationType == 0;
        if (verificationType == 1) {
            String code = String.format(Locale.ENGLISH, "%04d", random.nextInt(10000));
            smsCodes.put(full, code);
            lastSms = "To +" + full + ": your CVM verification code is " + code;
            return map("status", "success", "message", "Verification code sent by SMS");
        } else if (verificationType == 2) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                text.append(StubImages.CAPTCHA_LETTERS.charAt(random.nextInt(StubImages.CAPTCHA_LETTERS.length())));
            }
            captchas.put(full, text.toString());
            return map("status", "success", "captcha",
                    Base64.getEncoder().encodeToString(StubImages.captcha(text.toString(), random)));
        }
        return map("status", "success");
    }

    /** Checks the SMS code or the captcha text ("SMSDetailid") for the full number ("Mobilenumber"). */
    private Object verify(JsonObject in) {
        String full = digits(text(in, "Mobilenumber"));
        String typed = text(in, "SMSDetailid").trim();
        String expected = verificationType == 2 ? captchas.get(full) : smsCodes.get(full);
        User user = users.get(full);
        if (expected == null || user == null) {
            return map("status", "error", "message", "No verification pending for this number");
        }
        if (verificationType == 2 ? !expected.equalsIgnoreCase(typed) : !expected.equals(typed)) {
            return map("status", "error", "message", "Invalid verification code");
        }
        smsCodes.remove(full);
        captchas.remove(full);
        user.verified = true;
        if (!text(in, "DeviceId").isEmpty()) {
            user.deviceId = text(in, "DeviceId");
        }
        return map("status", "success", "message", "Number verified");
    }

    private Object validDevice(JsonObject in) {
        User user = users.get(digits(text(in, "CountryCode")) + digits(text(in, "Mobilenumber")));
        boolean valid = user != null && user.verified && user.deviceId.equals(text(in, "DeviceId"));
        return map("status", valid ? "valid" : "invalid",
                "message", valid ? "Device registered" : "Number or device not registered");
    }

    private Object updateDeviceId(JsonObject in) {
        User user = users.get(digits(text(in, "CountryCode")) + digits(text(in, "Mobilenumber")));
        if (user == null || !user.verified) {
            return map("status", "error", "message", "Number not registered");
        }
        user.deviceId = text(in, "DeviceId");
        return map("status", "success", "message", "Device id updated");
    }

    private Object updateLanguage(JsonObject in) {
        String deviceId = text(in, "DeviceId");
        String language = text(in, "languageId").toLowerCase(Locale.ROOT);
        if (!seed.getAsJsonArray("languages").contains(new JsonPrimitive(language))) {
            return map("status", "error", "message", "Unsupported language: " + language);
        }
        if (users.values().stream().noneMatch(u -> u.verified && u.deviceId.equals(deviceId))) {
            return map("status", "error", "message", "Device not registered");
        }
        languages.put(deviceId, language);
        return map("status", "success", "message", "Language updated");
    }

    /**
     * Records YES/NO/LATER for the visit (the number's oldest due one when VisitID is empty). Any of
     * them answers the visit's prompt, so GetFeedbackList stops counting it: YES goes on to the
     * questions, LATER keeps them on the phone, NO declines.
     */
    private Object notificationStatus(JsonObject in) {
        String full = digits(text(in, "Mobilenumber"));
        String status = text(in, "Status").toUpperCase(Locale.ROOT);
        if (!status.matches("YES|NO|LATER")) {
            return map("status", "error", "message", "Unknown status: " + status);
        }
        notificationStatuses.computeIfAbsent(full, k -> new ArrayList<>()).add(status);
        Visit visit = dueVisit(full, text(in, "VisitID"));
        if (visit != null) {
            visit.due = false;
        }
        return map("status", "success", "message", "Status recorded");
    }

    private Object feedbackList(Map<String, String> query) {
        return map("status", "success", "responseCount", dueVisitCount(query.getOrDefault("mobileNumber", "")));
    }

    // ---- check-in API ----

    private Object branchList(JsonObject in) {
        String language = language(text(in, "LanguagePrefix"));
        int departmentId = number(in, "DepartmentID");
        if (departmentId != 0 && !departments.containsKey(departmentId)) {
            return result("GetBranchesResult", -7);
        }
        double latitude = decimal(in, "CurrentLatitude");
        double longitude = decimal(in, "CurrentLongitude");
        int maxNumber = number(in, "MaxNumberBranchesToReturn");
        int maxDistance = number(in, "MaxDistanceOfBranchesToReturn");
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject b : branches.values()) {
            double distance = Math.round(distance(latitude, longitude, b.get("Latitude").getAsDouble(), b.get("Longitude").getAsDouble()));
            if ((departmentId == 0 || b.get("DepartmentID").getAsInt() == departmentId)
                    && (maxDistance <= 0 || distance <= maxDistance)) {
                LocalTime[] hours = hours(b, LocalDate.now());
                LocalTime now = LocalTime.now();
                list.add(map("ID", id(b), "Identity", b.get("Identity").getAsString(), "Name", name(b, language),
                        "Latitude", b.get("Latitude").getAsDouble(), "Longitude", b.get("Longitude").getAsDouble(),
                        "Distance", distance, "DepartmentID", b.get("DepartmentID").getAsInt(),
                        "CityID", b.get("CityID").getAsInt(),
                        "IsWorkingNow", hours != null && !now.isBefore(hours[0]) && now.isBefore(hours[1]),
                        "TodayWorkingShifts", hours == null ? List.of()
                                : List.of(map("From", TIME.format(hours[0]), "To", TIME.format(hours[1])))));
            }
        }
        list.sort(Comparator.comparingDouble(b -> (Double) b.get("Distance")));
        Map<String, Object> answer = result("GetBranchesResult", 0);
        answer.put("Branches", maxNumber > 0 && list.size() > maxNumber ? list.subList(0, maxNumber) : list);
        return answer;
    }

    private Object departmentList(JsonObject in) {
        String language = language(text(in, "LanguagePrefix"));
        List<Object> list = new ArrayList<>();
        for (JsonObject d : departments.values()) {
            list.add(map("ID", id(d), "Name", name(d, language)));
        }
        Map<String, Object> answer = result("GetDepartmentsResult", 0);
        answer.put("Departments", list);
        return answer;
    }

    /** The settings are the same for every branch; BranchID 0 asks for the general ones. */
    private Object appointmentSettings(JsonObject in) {
        int branchId = number(in, "BranchID");
        if (branchId != 0 && !branches.containsKey(branchId)) {
            return result("GetAppointmentSettingsResult", -2);
        }
        Map<String, Object> answer = result("GetAppointmentSettingsResult", 0);
        answer.put("AppointmentSettings", map("Settings", map(
                "MinTimeBetweenConsecutiveAppointments", setting("MinTimeBetweenConsecutiveAppointments"),
                "MinTimeBetweenConsecutiveAppointmentsSameService", setting("MinTimeBetweenConsecutiveAppointmentsSameService"))));
        return answer;
    }

    /** The flat list of the branch's services that take appointments. */
    private Object appointmentServices(JsonObject in) {
        JsonObject branch = branches.get(number(in, "BranchIDIn"));
        if (branch == null) {
            return result("GetAvailableServicesInfoResult", -2);
        }
        List<Object> list = new ArrayList<>();
        for (JsonObject s : branchServices(branch, true)) {
            list.add(serviceInfo(branch, s, true));
        }
        Map<String, Object> answer = result("GetAvailableServicesInfoResult", 0);
        answer.put("ServicesInfoOut", list);
        return answer;
    }

    /** The branch's services by group: those taking appointments, or those taking walk-in tickets. */
    private Object serviceGroups(JsonObject in, boolean forAppointment) {
        String resultKey = "GetAvailableServicesInfoUnderGroupsResult";
        JsonObject branch = branches.get(number(in, "BranchIDIn"));
        if (branch == null) {
            return result(resultKey, -2);
        }
        List<Object> list = new ArrayList<>();
        for (JsonObject g : groups.values()) {
            List<Object> groupServices = new ArrayList<>();
            for (JsonObject s : branchServices(branch, forAppointment)) {
                if (s.get("Group").getAsInt() == id(g)) {
                    groupServices.add(serviceInfo(branch, s, forAppointment));
                }
            }
            if (!groupServices.isEmpty()) {
                Map<String, Object> group = map("ID", id(g));
                group.putAll(names(g));
                group.put("Services", groupServices);
                list.add(group);
            }
        }
        Map<String, Object> answer = result(resultKey, 0);
        answer.put("ServiceGroupsOut", list);
        return answer;
    }

    /** The next days (within the booking window) on which the branch opens and has a free slot. */
    private Object availableDays(JsonObject in) {
        String resultKey = "GetAvailableDaysToTakeAppointmentResult";
        JsonObject branch = branches.get(number(in, "BranchIDIn"));
        JsonObject service = services.get(number(in, "ServiceIDIn"));
        int check = checkBranchService(branch, service, true);
        if (check != 0) {
            return result(resultKey, check);
        }
        List<String> days = new ArrayList<>();
        for (int i = 0; i < setting("AppointmentDaysAhead"); i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            if (!freeSlots(branch, service, day).isEmpty()) {
                days.add(DAY.format(day));
            }
        }
        Map<String, Object> answer = result(resultKey, 0);
        answer.put("ValidAppointmentDaysOut", days);
        return answer;
    }

    private Object availableTimes(JsonObject in) {
        String resultKey = "GetDayAvailableTimesToTakeAppointmentResult";
        JsonObject branch = branches.get(number(in, "BranchIDIn"));
        JsonObject service = services.get(number(in, "ServiceIDIn"));
        int check = checkBranchService(branch, service, true);
        if (check != 0) {
            return result(resultKey, check);
        }
        LocalDate day = parseDay(text(in, "AppointmentDayIn"));
        if (day == null || !inWindow(day)) {
            return result(resultKey, -4);
        }
        List<String> times = new ArrayList<>();
        for (LocalTime t : freeSlots(branch, service, day)) {
            times.add(TIME.format(t));
        }
        Map<String, Object> answer = result(resultKey, 0);
        answer.put("ValidDayAppointmentTimesOut", times);
        return answer;
    }

    /** The banner for the service asked about (ServiceID), or the general one for 0 or an unknown id. */
    private Object advertisement(Map<String, String> query) {
        String id = query.getOrDefault("ServiceID", "0");
        boolean known = id.matches("[0-9]{1,9}") && services.containsKey(Integer.parseInt(id));
        return map("Ad_Image", StubImages.advertisement(known ? "SERVICE " + id : "ONLINE"));
    }

    /**
     * Checks in the number's earliest booked appointment from today on at that branch (an unknown
     * branch is refused). The number may be the full one or the local one without the country code.
     */
    private Object checkIn(JsonObject in) {
        int branchId = number(in, "BranchIDIn");
        if (!branches.containsKey(branchId)) {
            return result("CheckInAppointmentResult", -2);
        }
        String number = digits(text(in, "CustomerMobileNoIn"));
        Appointment found = null;
        for (Appointment a : appointments) {
            if (!number.isEmpty() && (a.fullNumber.endsWith(number) || a.localNumber.equals(number))
                    && a.branch == branchId && !a.checkedIn && !a.day.isBefore(LocalDate.now())
                    && (found == null || LocalDateTime.of(a.day, a.time).isBefore(LocalDateTime.of(found.day, found.time)))) {
                found = a;
            }
        }
        if (found == null) {
            return result("CheckInAppointmentResult", -6);
        }
        found.checkedIn = true;
        newVisit(found.fullNumber, found.branch);
        return result("CheckInAppointmentResult", 0);
    }

    private Object feedbackQuestions(Map<String, String> query) {
        if (!"VisitFeedback".equalsIgnoreCase(query.getOrDefault("Type", ""))) {
            return new Refusal(-2, "Unknown feedback type");
        }
        if (!users.containsKey(digits(query.getOrDefault("ContactNumber", "")))) {
            return new Refusal(-2, "Unknown customer");
        }
        return localize(seed.getAsJsonArray("questions"), language(query.getOrDefault("LanguagePrefix", "")));
    }

    /** Checks and stores the answers under the contact number and settles its oldest due visit. */
    private Object submitFeedback(JsonObject in) {
        String full = digits(text(in, "ContactNumber"));
        JsonElement answers = in.get("SubmitAnswerInfo");
        if (!"VisitFeedback".equalsIgnoreCase(text(in, "Type")) || full.isEmpty()
                || answers == null || !answers.isJsonArray() || answers.getAsJsonArray().isEmpty()) {
            return new Refusal(-2, "Type VisitFeedback, ContactNumber and SubmitAnswerInfo are required");
        }
        for (JsonElement element : answers.getAsJsonArray()) {
            JsonObject answer = object(element);
            JsonObject question = null;
            for (JsonElement q : seed.getAsJsonArray("questions")) {
                if (q.getAsJsonObject().get("ID").getAsString().equals(text(answer, "Question_ID"))) {
                    question = q.getAsJsonObject();
                }
            }
            if (question == null || !answerFits(question, answer)) {
                return new Refusal(-2, "Invalid answer: " + answer);
            }
        }
        for (JsonElement element : answers.getAsJsonArray()) {
            feedbackAnswers.computeIfAbsent(full, k -> new ArrayList<>()).add(element.getAsJsonObject());
        }
        Visit visit = dueVisit(full, "");
        if (visit != null) {
            visit.due = false;
        }
        return map("Code", 0, "Description", "Feedback saved");
    }

    private boolean answerFits(JsonObject question, JsonObject answer) {
        switch (question.get("Type").getAsString()) {
            case "0": {
                int value = number(answer, "RatingValue");
                return answer.has("RatingValue") && value >= question.get("RatingStartValue").getAsInt()
                        && value <= question.get("RatingEndValue").getAsInt();
            }
            case "1":
            case "2":
                for (JsonElement a : question.getAsJsonArray("Answers")) {
                    if (a.getAsJsonObject().get("ID").getAsString().equals(text(answer, "Answer_ID"))) {
                        return true;
                    }
                }
                return false;
            default:
                return !text(answer, "AnswerText").isBlank();
        }
    }

    // ---- helpers ----

    /** 0 when the branch offers the service for appointments (forAppointment) or walk-in tickets. */
    private int checkBranchService(JsonObject branch, JsonObject service, boolean forAppointment) {
        if (branch == null) {
            return -2;
        }
        if (service == null || !branchServices(branch, forAppointment).contains(service)) {
            return -3;
        }
        return 0;
    }

    private List<JsonObject> branchServices(JsonObject branch, boolean forAppointment) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : branch.getAsJsonArray("Services")) {
            JsonObject s = services.get(id.getAsInt());
            if (s.get(forAppointment ? "Appointment" : "WalkIn").getAsBoolean()) {
                list.add(s);
            }
        }
        return list;
    }

    /** A ServicesInfoOut: the walk-in figures come from today's tickets ("-" (-1) when no walk-in). */
    private Map<String, Object> serviceInfo(JsonObject branch, JsonObject service, boolean forAppointment) {
        boolean walkIn = service.get("WalkIn").getAsBoolean();
        int waiting = walkIn ? waiting(id(branch), id(service)) : -1;
        return map("Service", serviceNames(service),
                "ServiceStatistics", map("NumberOfWaitingCustomersForWalkIn", waiting,
                        "AverageWaitingTimeForWalkIn", walkIn ? waiting * service.get("AverageServiceTime").getAsInt() : 0),
                "ValidForAppointment", forAppointment, "ValidForWalkIn", !forAppointment);
    }

    private int waiting(int branchId, int serviceId) {
        return (int) tickets.stream().filter(t -> t.branch == branchId && t.service == serviceId
                && t.day.equals(LocalDate.now())).count();
    }

    private Map<String, Object> serviceNames(JsonObject service) {
        Map<String, Object> names = map("ID", id(service));
        names.putAll(names(service));
        return names;
    }

    /** Name1 en, Name2 ar; Name3 and Name4 carry the English name with no language (the default). */
    private Map<String, Object> names(JsonObject item) {
        JsonObject name = item.getAsJsonObject("Name");
        return map("Name1", map("Language", "en", "Name", name.get("en").getAsString()),
                "Name2", map("Language", "ar", "Name", name.get("ar").getAsString()),
                "Name3", map("Language", "", "Name", name.get("en").getAsString()),
                "Name4", map("Language", "", "Name", name.get("en").getAsString()));
    }

    /** Opening and closing time of the branch on that day, or null when it is closed. */
    private LocalTime[] hours(JsonObject branch, LocalDate day) {
        JsonElement hours = branch.getAsJsonObject("Hours").get(day.getDayOfWeek().name());
        if (hours == null) {
            return null;
        }
        String[] parts = hours.getAsString().split("-");
        return new LocalTime[]{LocalTime.parse(parts[0]), LocalTime.parse(parts[1])};
    }

    /** Every slot start of the day (slot length from the settings) that ends by closing time. */
    private List<LocalTime> slots(JsonObject branch, LocalDate day) {
        List<LocalTime> slots = new ArrayList<>();
        LocalTime[] hours = hours(branch, day);
        if (hours != null) {
            int slot = setting("SlotMinutes");
            int close = hours[1].toSecondOfDay() / 60;
            for (int start = hours[0].toSecondOfDay() / 60; start + slot <= close; start += slot) {
                LocalTime time = LocalTime.of(start / 60, start % 60);
                if (!day.equals(LocalDate.now()) || time.isAfter(LocalTime.now())) {
                    slots.add(time);
                }
            }
        }
        return slots;
    }

    private List<LocalTime> freeSlots(JsonObject branch, JsonObject service, LocalDate day) {
        List<LocalTime> free = new ArrayList<>();
        for (LocalTime t : slots(branch, day)) {
            if (!slotTaken(id(branch), id(service), day, t)) {
                free.add(t);
            }
        }
        return free;
    }

    private boolean slotTaken(int branchId, int serviceId, LocalDate day, LocalTime time) {
        return appointments.stream().anyMatch(a -> a.branch == branchId && a.service == serviceId
                && a.day.equals(day) && a.time.equals(time));
    }

    private boolean inWindow(LocalDate day) {
        return !day.isBefore(LocalDate.now()) && day.isBefore(LocalDate.now().plusDays(setting("AppointmentDaysAhead")));
    }

    private Visit newVisit(String full, int branchId) {
        Visit visit = new Visit();
        visit.id = String.valueOf(++visitCounter);
        visit.fullNumber = full;
        visit.branch = branchId;
        visits.add(visit);
        return visit;
    }

    /** The due visit with that id, or the number's oldest due visit when the id is empty. */
    private Visit dueVisit(String full, String visitId) {
        for (Visit v : visits) {
            if (v.due && (visitId.isEmpty() ? v.fullNumber.equals(full) : v.id.equals(visitId))) {
                return v;
            }
        }
        return null;
    }

    /** {Code, Description} under the result key, in a new answer map. */
    private static Map<String, Object> result(String key, int code) {
        String description;
        switch (code) {
            case 0: description = "Success"; break;
            case -2: description = "Unknown branch"; break;
            case -3: description = "Service not available at this branch"; break;
            case -4: description = "Day or time not available"; break;
            case -5: description = "Slot already taken"; break;
            case -6: description = "No such appointment"; break;
            case -7: description = "Unknown department"; break;
            case -45: description = "Too close to another appointment for the same service"; break;
            case -46: description = "Too close to another appointment"; break;
            default: description = "Error";
        }
        return map(key, map("Code", code, "Description", description));
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Replaces every {"en": ..., "ar": ...} object in a copy of the element by the text in that language. */
    private JsonElement localize(JsonElement element, String language) {
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(e -> copy.add(localize(e, language)));
            return copy;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("en") && object.has("ar")) {
                return object.get(language);
            }
            JsonObject copy = new JsonObject();
            object.entrySet().forEach(e -> copy.add(e.getKey(), localize(e.getValue(), language)));
            return copy;
        }
        return element;
    }

    private static String name(JsonObject item, String language) {
        return item.getAsJsonObject("Name").get(language).getAsString();
    }

    /** "EN" / "ar" ... to a seed language; English when it is not one of them. */
    private String language(String prefix) {
        String language = prefix.toLowerCase(Locale.ROOT);
        return seed.getAsJsonArray("languages").contains(new JsonPrimitive(language)) ? language : "en";
    }

    private int setting(String key) {
        return seed.getAsJsonObject("settings").get(key).getAsInt();
    }

    private void index(String key, Map<Integer, JsonObject> target) {
        target.clear();
        for (JsonElement e : seed.getAsJsonArray(key)) {
            target.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        }
    }

    private static int id(JsonObject item) {
        return item.get("ID").getAsInt();
    }

    private static LocalDate parseDay(String text) {
        try {
            return LocalDate.parse(text.trim(), DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalTime parseTime(String text) {
        try {
            return LocalTime.parse(text.trim(), TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject object(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int number(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(text(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double decimal(JsonObject o, String key) {
        try {
            return Double.parseDouble(text(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
