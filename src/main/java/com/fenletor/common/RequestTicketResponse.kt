/*
 * Parses the server's JSON reply to a ticket request. The top-level "response" field is read
 * first, and only the exact value "success" leads to parsing the nested printData and ticketData
 * objects; otherwise both stay null. A missing key or a wrong type in the success case throws
 * JSONException from the constructor. Callers therefore get either fully filled data or an
 * exception, never a half-built ticket.
 */
package com.fenletor.common

import org.json.JSONObject

class RequestTicketResponse(json: JSONObject) {
    val response: String = json.getString("response")
    /**
     * optString falls back to null only when the key is absent; a present JSON null comes back as
     * the text "null".
     */
    val msg: String? = json.optString("msg", null)
    /**
     * The constructor never assigns this, so it stays null unless other code sets it.
     */
    var exception: Exception? = null

    val printData: PrintData?
    val ticketData: TicketData?

    init {
        // The match is exact and case-sensitive, so "Success" or any other value leaves both
        // printData and ticketData null.
        if (response == "success") {
            val printJson = json.getJSONObject("printData")
            val printToken = printJson.getString("token")
            val printDate = printJson.getString("date")
            val printTime = printJson.getString("time")
            // getInt also converts a numeric string such as "2" to 2, while a non-numeric value
            // throws.
            val printNumberOfPeople = printJson.getInt("ppl")
            val printShopAddressZh = printJson.getString("shopAddress")
            val printShopAddressEn = printJson.getString("shopAddressEn")
            val printFullTicketNo = printJson.getString("fullTicketNo")
            val printShopTelephone = printJson.getString("tel")
            printData = PrintData(printToken, printDate, printTime, printNumberOfPeople, printShopAddressZh, printShopAddressEn, printFullTicketNo, printShopTelephone)

            // Both nested objects are required together: if printData parses but ticketData is
            // missing, the constructor still throws.
            val ticketJson = json.getJSONObject("ticketData")
            val ticketGroup = ticketJson.getInt("group")
            val ticketPax = ticketJson.getInt("pax")
            val ticketTicket = ticketJson.getString("ticket")
            val ticketFullTicketNo = ticketJson.getString("fullTicketNo")
            val ticketTicketNoVoice = ticketJson.getString("speechTicketNo")
            val ticketSpecialRequest = ticketJson.getString("specialrequest")
            // getBoolean accepts true/false or the strings "true"/"false" in any case, while 1 or
            // 0 throws.
            val ticketCalled = ticketJson.getBoolean("called")
            val ticketSeated = ticketJson.getBoolean("seated")
            val ticketSkipped = ticketJson.getBoolean("skipped")
            val ticketSkippedOnline = ticketJson.getBoolean("skippedonline")
            val ticketTimestamp = ticketJson.getString("timestamp")
            val ticketCallTime = ticketJson.getString("calltime")
            val ticketSeatTime = ticketJson.getString("seattime")
            val ticketSkipTime = ticketJson.getString("skiptime")
            val ticketSkipOnlineTime = ticketJson.getString("skiponlinetime")
            val ticketMemberId = ticketJson.getString("memberId")
            val ticketSlot = ticketJson.getInt("slot")
            val ticketPOS = ticketJson.getInt("pos")
            val ticketTelephoneNo = ticketJson.getString("tel")
            val ticketRemoteQueueId = ticketJson.getInt("remotequeueid")
            val ticketIvrsCallStatus = ticketJson.getString("ivrscallstatus")
            ticketData = TicketData(ticketGroup, ticketPax, ticketTicket, ticketFullTicketNo,
                ticketTicketNoVoice, ticketSpecialRequest, ticketCalled, ticketSeated, ticketSkipped,
                ticketSkippedOnline, ticketTimestamp, ticketCallTime, ticketSeatTime, ticketSkipTime,
                ticketSkipOnlineTime, ticketMemberId, ticketSlot, ticketPOS, ticketTelephoneNo,
                ticketRemoteQueueId, ticketIvrsCallStatus)
        } else {
            // Each val must be assigned on every branch for the compiler to treat it as
            // initialized.
            printData = null
            ticketData = null
        }
    }
}
