package fetch

import campaign.CampaignContent

/** The campaigns one fetch returned. */
class CampaignsResponse(val messages: List<CampaignContent>)
