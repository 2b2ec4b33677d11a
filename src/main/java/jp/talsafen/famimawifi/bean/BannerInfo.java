/*
 * Carries banner data for CampaignImageAdapter: a count and two parallel arrays, where index i of
 * the link array and of the image array describe the same banner.
 */
package jp.talsafen.famimawifi.bean;

/**
 * キャンペーンのバナー情報
 *
 */
public class BannerInfo {
	/**
	 * The adapter indexes both arrays modulo this count, so each array needs at least this many
	 * entries.
	 */
	private int campaignCount; // バナー数
	private String[] campaignWebviewUrl; // バナー数だけ、バナーアドレス
	private String[] campaignImageUrl; // バナー数だけ、画像アドレス

	public int getCampaignCount() {
		return campaignCount;
	}

	public void setCampaignCount(int campaignCount) {
		this.campaignCount = campaignCount;
	}

	public String[] getCampaignWebviewUrl() {
		return campaignWebviewUrl;
	}

	public void setCampaignWebviewUrl(String[] campaignWebviewUrl) {
		this.campaignWebviewUrl = campaignWebviewUrl;
	}

	public String[] getCampaignImageUrl() {
		return campaignImageUrl;
	}

	public void setCampaignImageUrl(String[] campaignImageUrl) {
		this.campaignImageUrl = campaignImageUrl;
	}
}
