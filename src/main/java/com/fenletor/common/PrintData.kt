/*
 * Holds immutable values for printing a queue ticket, filled from the printData object of a
 * successful ticket response.
 */
package com.fenletor.common

class PrintData (val token: String,
                 val date: String,
                 val time: String,
                 val numberOfPeople: Int,
                 val shopAddressZh: String,
                 val shopAddressEn: String,
                 val fullTicketNo: String,
                 val shopTelephone: String
)
