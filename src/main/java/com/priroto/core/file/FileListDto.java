/*
 * Holds one page of FileModel records together with an overall count. It fills itself through
 * copy, which clones each input record via FileModel.copy, so the list shares no FileModel objects
 * with its source.
 */
package com.priroto.core.file;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.redis.core.RedisHash;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;

@RedisHash(value = "FileListDto")
public class FileListDto extends JdkSerializationRedisSerializer implements Serializable {
  private List<FileModel> items = new ArrayList<FileModel>();
  private long total_count;


  public FileListDto() {
  }

  public List<FileModel> getItems() {
    return this.items;
  }

  public long getTotal_count() {
    return total_count;
  }

  /**
   * Appends to items rather than replacing them, so a second call accumulates. A null list adds
   * nothing but still sets total_count.
   */
  public void copy(List<FileModel> colist, long totalcount) {
    this.total_count = totalcount;
    FileModel file;
    int count = (colist != null) ? colist.size() : 0;

    for (int i = 0; i < count; i++) {
      file = colist.get(i);
      FileModel fileDto = new FileModel();
      fileDto.copy(file);
      this.items.add(fileDto);
    }
  }
}
