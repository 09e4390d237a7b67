/*
 * Contract for one user address: read accessors for its fields and a default flag, plus two update
 * methods that take either an OIDC AddressStandardClaim or another address of this type.
 */
package com.priroto.core.user.dto;

import org.springframework.security.oauth2.core.oidc.AddressStandardClaim;

public interface IUserAddressDto {

	public void update(AddressStandardClaim address);

	public void update(IUserAddressDto dto);

	public boolean isDefault();

	public void setDefault(boolean isDefault);

	public Long getId();

	public String getUserId();

	public String getType();

	public String getStreet();

	public String getCity();

	public String getState();

	public String getPincode();

	public String getCountry();

}
