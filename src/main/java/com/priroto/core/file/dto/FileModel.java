/*
 * JPA entity for one stored file record in priroto_file_table, and a search model through
 * ISpecificationModel. The creation time is set when the full constructor runs and set again by
 * the @PrePersist callback before the first insert. setLocationType keeps a readable label in
 * locationTypeString that follows the numeric location type. isValid checks the required fields.
 * copy does a field-by-field copy, which FileListDto uses to build response items.
 */
package com.priroto.core.file.dto;

import com.priroto.core.search.ISpecificationModel;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;

@Entity
@Table(name = "priroto_file_table")
public class FileModel extends JdkSerializationRedisSerializer implements Serializable, ISpecificationModel {

    /**
     * Codes for locationType: setLocationType turns 1 into "Amazon S3" and 2 into "File Share".
     */
    public static final Long LOCATION_TYPE_S3=1L;
    public static final Long LOCATION_TYPE_FILE_SHARE=2L;

    /**
     * Filled in by the database identity column on insert, so it is null on a new, unsaved object.
     */
    @Id
    @Column(name="id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private  Long id;

    /**
     * Set by createdAt(), both from the constructor and before persist.
     */
    private Date createdAt;

    private String userName;

    @Column(name="name")
    private String name;

    @Column(name="originalName")
    private String originalName;

    @Column(name="type")
    private String type;

    @Column(name="location")
    private String location;

    @Column(name="locationTypeString")
    private String locationTypeString;

    @Column(name="locationType")
    private Long locationType;

    @Column(name="size")
    private Long size;

    @Column(name="uploadStatus")
    private boolean uploadStatus;

    public FileModel() { }

    /**
     * Sets everything except id, locationType and locationTypeString, so locationType stays null
     * until setLocationType is called.
     */
    public FileModel(String name, String type, String location, String userName, boolean uploadStatus, String originalName, Long size) {
        this.name = name;
        this.type = type;
        this.location = location;
        this.userName = userName;
        this.uploadStatus = uploadStatus;
        this.originalName = originalName;
        this.size = size;
        this.createdAt();
    }

    public Long getId() { return this.id; }

    /**
     * JPA calls this before the first persist, which replaces any value given earlier through the
     * constructor or setCreatedAt.
     */
    @PrePersist
    void createdAt() {
        this.createdAt = new Date();
    }

    public Date getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) { this.userName = userName; }

    public String getOriginalName() {
        return originalName;
    }
    public void setOriginalName(String originalName) { this.originalName = originalName; }

    public String getLocationTypeString() { return locationTypeString; }
    public void setLocationTypeString(String locationTypeString) { this.locationTypeString = locationTypeString; }

    public Long getSize() { return size; }
    public void setSize(Long size) { this.size = size; }

    public Long getLocationType() { return locationType; }
    /**
     * locationType must be non-null because compareTo is called on it. For example, 2L gives "File
     * Share", 1L gives "Amazon S3" and 3L gives "Unknown??". setLocationTypeString can later
     * overwrite the label on its own.
     */
    public void setLocationType(Long locationType) {
        this.locationType = locationType;
        if( this.locationType.compareTo(LOCATION_TYPE_FILE_SHARE) == 0 ) {
            this.locationTypeString="File Share";
        } else if( this.locationType.compareTo(LOCATION_TYPE_S3) == 0 ) {
            this.locationTypeString="Amazon S3";
        } else {
            this.locationTypeString="Unknown??";
        }
    }

    public boolean isUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(boolean uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    /**
     * id is unboxed for the comparison with 0, so it must be non-null, which means the object must
     * already be saved. location is trimmed first, so a location of only spaces is invalid.
     * userName, name and type only need a non-zero length, so " " passes. size, originalName and
     * uploadStatus are not checked.
     */
    public boolean isValid() {
        if( this.getId() == 0 || this.getUserName()== null || this.getUserName().length()==0 ||
                this.getName()==null || this.getName().length()==0 ||
                this.getType()==null || this.getType().length() == 0 ||
                this.getLocation()==null || this.getLocation().trim().length()==0 ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null source leaves this object unchanged. locationType is copied with its label in
     * locationTypeString.
     */
    public void copy(FileModel file) {
        if( file != null ) {
            this.id=file.getId();
            this.userName=file.getUserName();
            this.name=file.getName();
            this.type=file.getType();
            this.location=file.getLocation();
            this.createdAt=file.getCreatedAt();
            this.uploadStatus=file.isUploadStatus();
            this.originalName=file.getOriginalName();
            this.locationTypeString=file.getLocationTypeString();
            // The value is assigned directly rather than through setLocationType, so a null type
            // is accepted and the label is taken as stored, not worked out again.
            this.locationType=file.getLocationType();
            this.size=file.getSize();
        }
    }
}
