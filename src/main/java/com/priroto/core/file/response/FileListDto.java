/*
 * Response holder for one page of file records, marked with @RedisHash. It holds a total count and
 * a list of FileModel copies. copy records the count and adds a fresh FileModel, filled through
 * FileModel.copy, for each record it is given.
 */
package com.priroto.core.file.response;

import com.priroto.core.file.dto.FileModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.redis.core.RedisHash;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;

@RedisHash("FileListDto")
public class FileListDto extends JdkSerializationRedisSerializer implements Serializable {
    private long total_count;
    private List<FileModel> items;
    /**
     * Starts with an empty list, so getItems never returns null.
     */
    public FileListDto() { this.items = new ArrayList<FileModel>(); }
    public List<FileModel> getItems() {
        return this.items;
    }

    public long getTotal_count() { return this.total_count; }

    /**
     * Adds to the existing items rather than replacing them, so a second call adds more. A null
     * list adds nothing but still sets the total. A null element becomes an empty FileModel,
     * because copy(null) leaves it unchanged.
     */
    public void copy(List<FileModel> colist, long totalcount) {
        this.total_count = totalcount;
        FileModel file = null;
        FileModel fileDto = null;
        int count=colist!=null ? colist.size() : 0;
        for(int i=0; i<count; i++) {
            file=colist.get(i);
            fileDto = new FileModel();
            fileDto.copy(file);
            this.items.add(fileDto);
        }
    }
}
