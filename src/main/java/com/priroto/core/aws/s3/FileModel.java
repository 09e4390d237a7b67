/*
 * Holds the database record for one stored file, mapped to priroto_file_table: its user, stored
 * and original names, content type, location, size, upload status and creation time. The numeric
 * location type gets its display text from setLocationType, so the two fields agree only when the
 * code is set through that method or copied together by copy. The creation time is stamped by the
 * seven-argument constructor and again by the JPA pre-persist callback. isValid checks the fields
 * a usable record needs, and copy overwrites this instance from another one field by field.
 */
package com.priroto.core.aws.s3;

import com.priroto.core.search.ISpecificationModel;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;

/*
 * Entity, JPA model for Files table in db
 *
 * */

// Superseded by com.priroto.core.file.dto.FileModel, the one entity on priroto_file_table.
@Table(name = "priroto_file_table")
public class FileModel extends JdkSerializationRedisSerializer implements Serializable, ISpecificationModel
{
    /**
     * Codes stored in locationType; setLocationType compares against these two values to pick the
     * display text, and any other value gets the unknown label.
     */
    public static final Long LOCATION_TYPE_S3 = 1L;
    public static final Long LOCATION_TYPE_FILE_SHARE = 2L;
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Date createdAt;
    private String userName;
    @Column(name = "name")
    private String name;
    @Column(name = "originalName")
    private String originalName;  //orignal file name  from the user
    @Column(name = "type")
    private String type;
    @Column(name = "location")
    private String location;
    @Column(name = "locationTypeString")
    private String locationTypeString; //this is populated basis LocationType (S3, File Share...
    @Column(name = "locationType")
    private Long locationType; //refer to one of the above file location static types..
    @Column(name = "size")
    private Long size;
    @Column(name = "uploadStatus")
    private boolean uploadStatus;

    /**
     * Leaves every field unset, createdAt included, until the pre-persist callback fills it.
     */
    public FileModel() {

    }

    /**
     * Stamps createdAt with the current time; id, locationType and locationTypeString stay null,
     * so setLocationType must be called separately for the location text to be filled.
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


    public Long getId() {
        return this.id;
    }

    /**
     * Runs before the entity is first persisted, replacing any earlier createdAt, including one
     * set by the constructor or setCreatedAt, with the current time.
     */
    @PrePersist
    void createdAt() {
        this.createdAt = new Date();
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getLocationTypeString() {
        return locationTypeString;
    }

    public void setLocationTypeString(String locationTypeString) {
        this.locationTypeString = locationTypeString;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getLocationType() {
        return locationType;
    }

    /**
     * Compares by value with compareTo, so boxed Longs outside the small cached range still match.
     * A null argument throws NullPointerException once it is stored and before any text is set.
     * Example: 2L gives File Share, 1L gives Amazon S3, 7L gives Unknown??.
     */
    public void setLocationType(Long locationType) {
        this.locationType = locationType;
        if (this.locationType.compareTo(FileModel.LOCATION_TYPE_FILE_SHARE) == 0) {
            this.locationTypeString = "File Share";
        } else if (this.locationType.compareTo(FileModel.LOCATION_TYPE_S3) == 0) {
            this.locationTypeString = "Amazon S3";
        } else {
            this.locationTypeString = "Unknown??";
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
     * Needs a non-null, non-zero id and non-empty userName, name and type; only location is
     * trimmed first, so a name of one space passes while a location of one space fails. A record
     * whose id the database has not yet assigned never validates.
     */
    public boolean isValid() { //checking the key data is populated?
        return (this.id != null && this.id != 0 &&
                this.userName != null && this.userName.length() != 0 &&
                this.name != null && this.name.length() != 0 &&
                this.type != null && this.type.length() != 0 &&
                this.location != null && this.location.trim().length() != 0
        );
    }

    /**
     * A null argument leaves this object unchanged. Every field, id included, is overwritten;
     * locationTypeString is copied as it stands rather than re-derived, so a null locationType
     * does not throw here, and createdAt becomes the same Date object the source holds.
     */
    public void copy(FileModel file) {
        if (file != null) {
            this.id = file.getId();
            this.userName = file.getUserName();
            this.name = file.getName();
            this.type = file.getType();
            this.location = file.getLocation();
            this.createdAt = file.getCreatedAt();
            this.uploadStatus = file.isUploadStatus();
            this.originalName = file.getOriginalName();
            this.locationTypeString = file.getLocationTypeString();
            this.locationType = file.getLocationType();
            this.size = file.getSize();
        }
    }
}
