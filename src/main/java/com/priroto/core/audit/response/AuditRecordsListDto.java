/*
 * Collects a page of audit records plus the total match count for a response. The caller builds it
 * with a user service, then calls copy, which adds a copy of each record and looks up each
 * record's user by email, using a placeholder user when none is found.
 */
package com.priroto.core.audit.response;

import com.priroto.core.audit.entity.AuditRecord;
import com.priroto.core.user.dto.IUserDto;
import com.priroto.core.user.dto.UserDetailsDto;
import com.priroto.core.user.remote.RemoteUserService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;

public class AuditRecordsListDto extends JdkSerializationRedisSerializer implements  Serializable {
	/**
	 * Transient, so it is not serialized with the list; copy needs it set by the constructor.
	 */
	private transient RemoteUserService userService;
	final Logger log = LogManager.getLogger(AuditRecordsListDto.class);
	private static final String CLASS_NAME = "AuditService";
	private long total_count;
	private List<AuditRecord> items = new ArrayList<>();
	
	public List<AuditRecord> getItems() {
		return items;
	}

	public long getTotal_count() {
		return total_count;
	}
	public AuditRecordsListDto(RemoteUserService userService) {
		this.userService = userService;
	}
	/**
	 * Appends to items without clearing, so a second call adds more records; a null list adds none
	 * but still sets total_count.
	 */
	public void copy(List<AuditRecord> colist,long totalcount) { 
		this.total_count = totalcount;
		int count = (colist != null) ? colist.size() : 0;
		HashMap<String,IUserDto> userMap = new HashMap<>();
		for(int i=0;i < count;i++) {
			AuditRecord auditRecord = colist.get(i);
			// The map lasts one call, so three records sharing an email trigger only one getUser
			// call.
			IUserDto u = userMap.get(auditRecord.getUserEmailId());
			if(u==null) {
			  u = userService.getUser(auditRecord.getUserEmailId());
			  if(u==null) {
				log.error("AuditRecordsListDto.copy() User NOT FOUND, so creating temp object. user email id = " + auditRecord.getUserEmailId());
				u = UserDetailsDto.getDummyUser(auditRecord.getUserEmailId(), "User NOT found!", "User NOT found!");
			  }
			  userMap.put(auditRecord.getUserEmailId(), u);
		 	}
			AuditRecord auditDto = new AuditRecord(auditRecord);
			items.add( auditDto );
		}
	}
	
}
