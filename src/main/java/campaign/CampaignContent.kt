package campaign

/** One in-app messaging campaign: the analytics events that trigger it, and whether it is a test one. */
class CampaignContent(val campaignId: String, val triggeringEvents: List<String>, val isTestCampaign: Boolean = false)
