/*
 * Tracks signed-in users in one Redis hash, holding one JSON-serialised ActiveUserDto per user.
 * Login events and request-entry events go through getDto, which reads the stored JSON by user
 * name and then updates it or builds a new DTO. The DTO is written back under its own key, and
 * logout events delete the user's field. After each login and logout, and once a minute, the entry
 * count (less any "anonymousUser" field) is published as an ActiveUserCountEvent. generateReport
 * reads every entry and turns it into a six-column row with times shown in the Asia/Kolkata zone.
 */
package com.priroto.core.stats.users;

import com.google.gson.Gson;
import com.priroto.core.audit.AuditService;
import com.priroto.core.cache.redis.constants.RedisCacheKeys;
import com.priroto.core.logger.ILogger;
import com.priroto.core.reports.dto.ReportColumn;
import com.priroto.core.reports.dto.ReportData;
import com.priroto.core.reports.dto.ReportRow;
import com.priroto.core.security.common.UserLoggedInEvent;
import com.priroto.core.security.common.UserLoggedOutEvent;
import com.priroto.core.sse.requests.ActiveRequestEntryEvent;
import com.priroto.core.sse.requests.HTTPRequestDto;
import com.priroto.core.util.user.UserUtility;

import jakarta.annotation.PostConstruct;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
public class ActiveUserService {
    /**
     * The same logger is used directly and is also passed to the audit service when a logout finds
     * nothing to remove.
     */
    private final ILogger log = new ILogger(ActiveUserService.class);
    private static final String CLASS_NAME = "ActiveUserService";
    /**
     * Renders a day name, month name, day, time, zone abbreviation and year, in the same layout as
     * java.util.Date.toString.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss z yyyy");

    @Autowired
    private UserUtility userUtility;

    @Autowired
    private Gson gson;

    @Autowired
    private AuditService auditService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    @Qualifier("redisTemplate")
    private RedisTemplate<String, String> redisTemplate;

    @PostConstruct
    public void init() {
        // Sets the expiry on the user-details key once at startup, using the auto-logout
        // minutes. Redis ignores this when the key does not exist yet, and later writes do not set
        // it again here.
        redisTemplate.expire(RedisCacheKeys.ACTIVE_USERS_DETAILS_PREFIX_KEY, userUtility.getAutoLogoutTimeMinutes(), TimeUnit.MINUTES);
    }

    @EventListener
    public void handleUserLoggedInEvent(UserLoggedInEvent event) {
        // Catching here keeps a tracking failure from reaching the code that published the login
        // event, since Spring runs these listeners synchronously.
        try {
            updateUserActivity(event);
        } catch(Exception e) {
            log.error(CLASS_NAME + ".handleUserLoggedInEvent() -> Error hadling user logged in event: " + e + " :: User Name = " + event.getUserName());
        }
    }

    @EventListener
    public void handleActiveRequestEntryEvent(ActiveRequestEntryEvent event) {
        try {
            HTTPRequestDto requestDto = event.getReqDto();
            ActiveRequestEntryEvent.PayLoadType payLoad = event.getPayLoad();
            log.debug(CLASS_NAME + ".handleActiveRequestEntryEvent(ActiveRequestEntryEvent)--> payLoad = " + payLoad);
            // Only ENTRY payloads refresh a user's entry; other payload types are logged and
            // dropped, and request activity never republishes the count.
            if(payLoad == ActiveRequestEntryEvent.PayLoadType.ENTRY) {
                updateUserRequestActivity(requestDto);
            }
        } catch(Exception e) {
            log.error(CLASS_NAME + ".handleActiveRequestEntryEvent() -> Error hadling active reqeust event: " + e + " :: event = " + event.getReqDto());
        }
    }

    private void updateUserRequestActivity(HTTPRequestDto requestDto) {
        // Passing a null event makes getDto take its request branch.
        ActiveUserDto activeUserDto = getDto(null, requestDto);
        // The guard skips the write if getDto comes back with nothing.
        if(activeUserDto != null) {
            redisTemplate.opsForHash().put(RedisCacheKeys.ACTIVE_USERS_DETAILS_PREFIX_KEY, activeUserDto.getKey(), gson.toJson(activeUserDto));
        }
    }

    private void updateUserActivity(UserLoggedInEvent event) {
        ActiveUserDto activeUserDto = getDto(event, null);
        // The entry is looked up by user name in getDto but stored under getKey(), so the two must
        // produce the same field for later updates to find it.
        redisTemplate.opsForHash().put(RedisCacheKeys.ACTIVE_USERS_DETAILS_PREFIX_KEY, activeUserDto.getKey(), gson.toJson(activeUserDto));
        publishActiveUsersCount();
    }

    /**
     * The event is checked before the request, so the event wins if both are given; if both are
     * null, each branch only logs an error and nothing is created or updated.
     */
    private ActiveUserDto getDto(UserLoggedInEvent event, HTTPRequestDto requestDto) {
            log.debug(CLASS_NAME + ".getDto() -> event = " + event + " :: requestDto = " + requestDto);
            String userName = null;
            if(event != null) {
                userName = event.getUserName();
            } else if(requestDto != null) {
                userName = requestDto.getUserName();
            } else {
                log.error(CLASS_NAME + ".getDto() -> Needs attendion!! Unhandled case, event = " + event + " :: requestDto = " + requestDto);
            }
            String dtoJson = (String) redisTemplate.opsForHash().get(RedisCacheKeys.ACTIVE_USERS_DETAILS_PREFIX_KEY, userName);
            // Gson returns null for a null string, so a user with no stored field falls through to
            // the creation branch below.
            ActiveUserDto activeUserDto = gson.fromJson(dtoJson, ActiveUserDto.class);

            // An existing entry is updated in place, which keeps any fields the update does not
            // set, such as the first login time; otherwise a fresh DTO is built from whichever
            // source was given.
            if(activeUserDto != null) {
                if(event != null) {
                    activeUserDto.update(event);
                } else if(requestDto != null) {
                    activeUserDto.update(requestDto);
                } else {
                    log.error(CLASS_NAME + ".getDto() -> Needs attendion!! Unhandled case, activeUserDto = " + activeUserDto + " :: event = " + event + " :: requestDto = " + requestDto);
                }
            } else {
                if(event != null) {
                    activeUserDto = new ActiveUserDto(event);
                } else if(requestDto != null) {
                    activeUserDto = new ActiveUserDto(requestDto);
                } else {
                    log.error(CLASS_NAME + ".getDto() -> Needs attendion!! Unhandled case, activeUserDto is NULL! event = " + event + " :: requestDto = " + requestDto);
                }
            }
        return activeUserDto;
    }

    @EventListener
    public void handleUserLoggedOutEvent(UserLoggedOutEvent event) {
        logout(event.getUserName());
    }

    private void logout(String userName) {
        // The call returns the number of fields removed, so 0 means the user had no entry.
        Long deletedCount = redisTemplate.opsForHash().delete(RedisCacheKeys.ACTIVE_USERS_DETAILS_PREFIX_KEY, userName);
        // The count is published even when nothing was removed, so listeners still get the current
        // total.
        publishActiveUsersCount();
        if(deletedCount <= 0) {
            auditService.log(this.log, ILogger.LogTypes.ERROR, CLASS_NAME, "logout", "", "User exists?? Failed to remove user: " + userName + " :: Active Users# " + getActiveUserCount());
        }
    }

    /**
     * Runs every 60000 ms, i.e. once a minute. It only republishes the current count and removes
     * no entries.
     */
    @Scheduled(fixedRate = 60000)
    public void cleanupInactiveUsers() {
        publishActiveUsersCount();
    }

    private void publishActiveUsersCount() {
        long count = getActiveUserCount();
        eventPublisher.publishEvent(new ActiveUserCountEvent(this, count));
    }

    public long getActiveUserCount() {
        // size counts every field, so a hash with 5 fields, one of them "anonymousUser", yields 5
        // - 1 = 4 below.
        long totalActiveUsers = redisTemplate.opsForHash().size(RedisCacheKeys.ACTIVE_USERS_DETAILS_PREFIX_KEY);
        // The Boolean is checked for null before unboxing, so a null reply counts as "no anonymous
        // entry".
        Boolean hasAnonymousUser = redisTemplate.opsForHash().hasKey(RedisCacheKeys.ACTIVE_USERS_DETAILS_PREFIX_KEY, "anonymousUser");
        // The anonymous user entry is not counted as an active user
        if (hasAnonymousUser != null && hasAnonymousUser) {
            return totalActiveUsers - 1;
        }
        return totalActiveUsers;
    }

    private List<ActiveUserDto> getActiveUsersFromCache() {
        // Returns every field and value of the hash; an empty or missing hash gives an empty list,
        // so the report still gets its columns with no rows.
        Map<Object, Object> entries = redisTemplate.opsForHash().entries(RedisCacheKeys.ACTIVE_USERS_DETAILS_PREFIX_KEY) ;
        if(entries != null && !entries.isEmpty()) {
            List<ActiveUserDto> activeUsers = new ArrayList<>();
            // Rows follow the map's iteration order; no sorting is applied.
            entries.forEach((key, value) -> {
                String userDtoJson = (String) value;
                var userDto = gson.fromJson(userDtoJson, ActiveUserDto.class);
                activeUsers.add(userDto);
            });
            return activeUsers;
        } else {
            return Collections.emptyList();
        }
    }

    // Map ActiveUserDto to ReportRow
    private List<ReportRow> transformToReportRows(List<ActiveUserDto> activeUsers) {
        return activeUsers.stream()
                .map(dto -> {
                    // Nulls are replaced ("Unknown" for the name, "" elsewhere) because List.of
                    // below throws on null elements.
                    String userName = dto.getUserName() != null ? dto.getUserName() : "Unknown";

                    // Times are converted to Asia/Kolkata whatever the server's default zone is,
                    // and a missing time shows as an empty cell.
                    String loggedInTimeStr = dto.getLoggedInTime() != null
                            ? dto.getLoggedInTime().toInstant().atZone(ZoneId.of("Asia/Kolkata")).format(FORMATTER)
                            : "";

                    String lastActivityTimeStr = dto.getLastActivityTime() != null
                            ? dto.getLastActivityTime().toInstant().atZone(ZoneId.of("Asia/Kolkata")).format(FORMATTER)
                            : "";

                    String requestURI = dto.getRequestURI();
                    String clientIp = dto.getClientIp();
                    String remarks = dto.getRemarks();
                    // The cell order here must match the column order declared in generateReport,
                    // or values land under the wrong headings.
                    return new ReportRow(List.of(userName,
                            loggedInTimeStr,
                            lastActivityTimeStr,
                            requestURI != null ? requestURI : "",
                            clientIp != null ? clientIp : "",
                            remarks != null ? remarks : ""
                    ));
                })
                .collect(Collectors.toList());
    }

    // Generate the report dynamically from the active user cache
    public ReportData generateReport() {
        // Fetch active user data from the Redis cache
        List<ActiveUserDto> activeUsers = getActiveUsersFromCache();
        List<ReportRow> rows = transformToReportRows(activeUsers);
        // Define columns for the report
        List<ReportColumn> columns = List.of(
                new ReportColumn("User Name"),
                new ReportColumn("Logged In Time"),
                new ReportColumn("Last Activity Time"),
                new ReportColumn("Last Request URI"),
                new ReportColumn("Last Request Client IP"),
                new ReportColumn("Remarks")
        );

        return new ReportData("Active Users Report", columns, rows, 1, 0, rows.size(), rows.size());
    }
}
