/*
 * Holds one page of file rows for a list response: the total row count plus copies of each row.
 */
package com.priroto.core.aws.s3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.redis.core.RedisHash;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;

@RedisHash("FileListDto")
public class FileListDto extends JdkSerializationRedisSerializer implements Serializable
{
	private long total_count;
	private List<FileModel> items = new ArrayList<FileModel>();
	
	public List<FileModel> getItems() {
		return items;
	}

	public long getTotal_count() {
		return total_count;
	}
	

	/**
	 * A null list counts as empty; items are appended, so a second call adds to earlier items
	 * while the total is replaced.
	 */
	public void copy(List<FileModel> colist, long totalcount) {
		total_count = totalcount;
		int count = (colist != null) ? colist.size() : 0;
		
		for (int i = 0; i < count; i++) {
			
			FileModel file = colist.get(i);
			
			FileModel fileDto = new FileModel();
			fileDto.copy(file);
			
			items.add(fileDto);
		}
	}
}
