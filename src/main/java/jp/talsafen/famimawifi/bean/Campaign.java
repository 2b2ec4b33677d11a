/*
 * Holds one campaign's link URL and image URL, and treats two campaigns as equal when both strings
 * match.
 */
package jp.talsafen.famimawifi.bean;

/**
 * キャンペーン情報
 * 
 */
public class Campaign {

	private String campaignUrl;
	private String imageUrl;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCampaignUrl() {
		return campaignUrl;
	}

	public void setCampaignUrl(String campaignUrl) {
		this.campaignUrl = campaignUrl;
	}

	@Override
	public boolean equals(Object another) {
		Campaign campaign = null;
		if (another == null) {
			return false;
		}
		if (this == another) {
			return true;
		}
		if (another instanceof Campaign) {
			campaign = (Campaign) another;
		} else {
			return false;
		}
		// A null URL on the other object throws NullPointerException, while a null URL on this
		// object only yields false.
		if (campaign.getCampaignUrl().equals(this.getCampaignUrl())
				&& campaign.getImageUrl().equals(this.getImageUrl())) {
			return true;
		} else {
			return false;
		}
	}
}
