/*
 * Holds an immutable queue ticket built from the ticketData JSON of a successful response; times
 * are kept as raw server strings and are never parsed.
 */
package com.fenletor.common

/**
 * The parameter order must match RequestTicketResponse's positional call exactly, because swapping
 * two parameters of the same type would still compile but mix up the fields.
 */
class TicketData (val group: Int,
                  val pax: Int,
                  val ticket: String,
                  val fullTicketNo: String,
                  val speechTicketNo: String,
                  val specialRequest: String,
                  val called: Boolean,
                  val seated: Boolean,
                  val skipped: Boolean,
                  val skippedOnline: Boolean,
                  val timestamp: String,
                  val callTime: String,
                  val seatTime: String,
                  val skipTime: String,
                  val skipOnlineTime: String,
                  val memberId: String,
                  val slot: Int,
                  val pos: Int,
                  val tel: String,
                  val remoteQueueId: Int,
                  val ivrsCallStatus: String)
