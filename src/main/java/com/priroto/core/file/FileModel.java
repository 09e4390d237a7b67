/*
 * Describes one stored file as a JPA-mapped, Redis-serializable record holding name, type,
 * location, owner, size, upload flag and creation time. A numeric location type selects a display
 * string through setLocationType, while the constructor and the pre-persist callback both stamp
 * createdAt. isValid checks the required fields, and copy transfers every field from another
 * instance, which FileListDto relies on to clone records.
 */
package com.priroto.core.file;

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

// Superseded by com.priroto.core.file.dto.FileModel, the one entity on priroto_file_table.
@Table(name = "priroto_file_table")
public class FileModel extends JdkSerializationRedisSerializer implements Serializable, ISpecificationModel {

  /**
   * Codes stored in locationType; setLocationType maps 1 to "Amazon S3" and 2 to "File Share".
   */
  public final static Long LOCATION_TYPE_S3 = 1L;
  public final static Long LOCATION_TYPE_FILE_SHARE = 2L;

  // Primary key
  @Id
  @Column(name = "id")
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;


  private Date createdAt;

  private String userName;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  @Column(name = "name")
  private String name;

  @Column(name = "originalName")
  private String originalName;

  public String getOriginalName() {
    return originalName;
  }

  public void setOriginalName(String originalName) {
    this.originalName = originalName;
  }

  @Column(name = "type")
  private String type;

  @Column(name = "location")
  private String location;

  /**
   * Normally derived by setLocationType; setting it directly can leave it out of step with
   * locationType.
   */
  @Column(name = "locationTypeString")
  private String locationTypeString;

  public String getLocationTypeString() {
    return this.locationTypeString;
  }

  public void setLocationTypeString(String locationTypeString) {
    this.locationTypeString = locationTypeString;
  }

  @Column(name = "size")
  private Long size;

  public Long getSize() {
    return this.size;
  }

  public void setSize(Long size) {
    this.size = size;
  }


  @Column(name = "locationType")
  private Long locationType;

  public Long getLocationType() {
    return this.locationType;
  }

  /**
   * Precondition: theType must not be null, since compareTo is called on it. Example: 2L gives
   * "File Share", 1L gives "Amazon S3", and 3L gives "Unknown??".
   */
  public void setLocationType(Long theType) {
    this.locationType = theType;
    if (this.locationType.compareTo(this.LOCATION_TYPE_FILE_SHARE) == 0) {
      this.locationTypeString = "File Share";
    } else if (this.locationType.compareTo(this.LOCATION_TYPE_S3) == 0) {
      this.locationTypeString = "Amazon S3";
    } else {
      this.locationTypeString = "Unknown??";
    }
  }

  @Column(name = "uploadStatus")
  private boolean uploadStatus;

  public boolean isUploadStatus() {
    return uploadStatus;
  }

  public void setUploadStatus(boolean uploadStatus) {
    this.uploadStatus = uploadStatus;
  }

  public String getLocation() {
    return this.location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Long getId() {
    return this.id;
  }

  /**
   * JPA pre-persist callback that overwrites any earlier createdAt, including one set by the
   * constructor or by copy, with the current time.
   */
  @PrePersist
  void createdAt() {
    this.createdAt = new Date();
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public FileModel() {
  }

  /**
   * Leaves locationType, locationTypeString and id null. Since id has no setter here, isValid
   * returns false until an id is generated or copied in.
   */
  public FileModel(String name, String type, String locationPath, String userName,
      boolean uploadStatus, String originalName, Long fileSize) {
    super();

    this.name = name;
    this.type = type;
    this.location = locationPath;
    this.userName = userName;
    this.uploadStatus = uploadStatus;
    this.originalName = originalName;
    this.size = fileSize;
    createdAt();
  }

  /**
   * Only location is trimmed before its emptiness check, so a name of " " passes but a location of
   * " " fails; an id of 0 also fails.
   */
  public boolean isValid() {
    boolean isValid = ((this.id != null) && (this.id != 0) && (userName != null) && (userName.length() != 0)
        && (name != null) && (name.length() != 0) && (type != null) && (type.length() != 0)
        && (location != null) && (location.trim().length() != 0));

    return isValid;
  }

  /**
   * A null argument leaves every field unchanged. The createdAt Date object is shared with the
   * source, and locationTypeString is copied as-is rather than recomputed from locationType.
   */
  public void copy(FileModel file) {

    if (file != null) {
      this.id = file.getId();
      this.userName = file.getUserName();
      this.name = file.getName();;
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
