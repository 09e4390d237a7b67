package com.priroto.core.eng.selfheal.insights.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DependencyListResponse implements Serializable {

	private List<DependencyDto> listFYI;//It means ask if this 3P is available in revised/proposed/suggested version.
	private List<DependencyDto> listAttention;//It means current available revised/proposed/suggested version does NOT match with the infuser's Bill Of Materials i.e. BOM.
	private List<DependencyDto> listManualReview;//Any other 2P defect, we don't know who to send for addressing this. Infuser's doesn't even know about this.
	
	public DependencyListResponse() {
		this.listFYI = new ArrayList<DependencyDto>();
		this.listAttention = new ArrayList<DependencyDto>();
		this.listManualReview = new ArrayList<DependencyDto>();
	}
	
	public void add(DependencyDto dependency) {
		
		// An entry that needs attention goes to listAttention only when its "infuser" parent has a
		// non-blank version. Otherwise it goes to listManualReview. Everything else goes to FYI.
		if (dependency.isNeedsAttention()) {
			//Get version from the parent's i.e. always "infuser", because this is BOM.
			String version = dependency.getVersion("infuser");
			// getVersion returns null and logs an error when there is no "infuser" parent.
			if (version != null && version.trim().length() != 0) {
				listAttention.add(dependency);
			} else {
				listManualReview.add(dependency);
			}
		} else {			
			listFYI.add(dependency);
		}
	}

	public List<DependencyDto> getListFYI() {
		return listFYI;
	}

	public List<DependencyDto> getListAttention() {
		return listAttention;
	}

	public List<DependencyDto> getListManualReview() {
		return listManualReview;
	}
}
