/*
 * Tracks in-flight HTTP requests in a single Redis hash: each field is a request key and each
 * value is that request serialized to JSON. Entry events add a field and exit events delete it.
 * After either change, the hash size is read and published as an ActiveRequestCountEvent, which
 * the RabbitMQ publisher forwards. The same hash is read back to build a report of the requests
 * currently active.
 */
package com.priroto.core.sse.requests;

import com.google.gson.Gson;
import com.priroto.core.cache.redis.constants.RedisCacheKeys;
import com.priroto.core.logger.ILogger;
import com.priroto.core.reports.dto.ReportColumn;
import com.priroto.core.reports.dto.ReportData;
import com.priroto.core.reports.dto.ReportRow;
import com.priroto.core.util.user.UserUtility;

import jakarta.annotation.PostConstruct;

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
import org.springframework.stereotype.Service;

@Service
public class RequestTrackingService {

	@Autowired
	@Qualifier("redisTemplate")
	private RedisTemplate<String, String> redisTemplate;

	private ILogger log = new ILogger(RequestTrackingService.class);

	private static final String CLASS_NAME = "RequestTrackingService";

	@Autowired
	private Gson gson;

	@Autowired
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	private UserUtility userUtility;


	@PostConstruct
	public void init() {
		// Redis applies a timeout only to a key that already exists, and it expires the whole hash
		// at once, not single fields.
		redisTemplate.expire(RedisCacheKeys.ACTIVE_REQUEST_DETAILS_PREFIX_KEY, userUtility.getAutoLogoutTimeMinutes(), TimeUnit.MINUTES);
	}

	@EventListener
	public void handleActiveRequestEntryEvent(ActiveRequestEntryEvent event) {
		try {

			// Fields are keyed by requestDto.getKey(), so a repeated entry for the same key
			// overwrites the stored JSON without raising the count. An exit for an unknown key
			// deletes nothing but still publishes the unchanged count.
			HTTPRequestDto requestDto = event.getReqDto();
			// An exit removes the entry its entry stored, and publishes the lower count
			if (event.getPayLoad() == ActiveRequestEntryEvent.PayLoadType.EXIT) {
				this.decrementRequestCount(requestDto);
				return;
			}

			// Store the request details in the active requests hash
			redisTemplate.opsForHash().put(RedisCacheKeys.ACTIVE_REQUEST_DETAILS_PREFIX_KEY, requestDto.getKey(),
					gson.toJson(requestDto));

			// get current active request count & publish them
			this.publishActiveRequestCount();

		} catch (Exception e) {
			// Failures are logged and swallowed, so a Redis or JSON error does not propagate back
			// to whoever published the event.
			log.error(CLASS_NAME + ".handleActiveRequestEntryEvent() -> Error hadling active reqeust event: " + e
					+ " :: event = " + event.getReqDto());

		}
	}

	/**
	 * This method is public and can also be called directly, outside the event path, with the same
	 * delete-then-publish effect.
	 */
	public void decrementRequestCount(HTTPRequestDto requestDto) {
		redisTemplate.opsForHash().delete(RedisCacheKeys.ACTIVE_REQUEST_DETAILS_PREFIX_KEY, requestDto.getKey());
		this.publishActiveRequestCount();
	}

  public long getActiveRequestCount() {
		// The count is the number of fields in the hash, so a missing or empty hash gives 0.
		return redisTemplate.opsForHash().size(RedisCacheKeys.ACTIVE_REQUEST_DETAILS_PREFIX_KEY);
	}


	private void publishActiveRequestCount() {
		long count = getActiveRequestCount();
		log.debug(CLASS_NAME + ".publishActiveRequestCount()--> count = " + count);
		// Every listener of ActiveRequestCountEvent receives this, including the RabbitMQ
		// publisher.
		eventPublisher.publishEvent(new ActiveRequestCountEvent(this, count));
	}

	private List<ReportRow> getReportRows() {
		Map<Object, Object> entries = redisTemplate.opsForHash().entries(RedisCacheKeys.ACTIVE_REQUEST_DETAILS_PREFIX_KEY);
		if (entries == null || entries.isEmpty()) {
			return Collections.emptyList();
		}

		return entries.entrySet().stream().map(entry -> {
			String requestDtoJson = (String) entry.getValue();
			HTTPRequestDto requestDto = gson.fromJson(requestDtoJson, HTTPRequestDto.class);
			// The cell order must match getReportColumns: user, created-at, URI, client IP.
			return new ReportRow(List.of(requestDto.getUserName(), requestDto.getCreatedAt().toString(),
					requestDto.getRequestURI(), requestDto.getClientIp()));
		}).collect(Collectors.toList());
	}

	private List<ReportColumn> getReportColumns() {
		return List.of(new ReportColumn("User Name"), new ReportColumn("Created At"), new ReportColumn("Request URI"),
				new ReportColumn("Client IP"));
	}

	public ReportData generateReport() {
		List<ReportColumn> columns = getReportColumns();
		List<ReportRow> rows = getReportRows();
		// Both trailing arguments are the row count. For example, three stored requests give 3 and
		// 3, and an empty hash gives 0 rows.
		return new ReportData("Active HTTP Requests Report", columns, rows, 1, 0, rows.size(), rows.size());
	}
}
