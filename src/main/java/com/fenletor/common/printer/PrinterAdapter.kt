/*
 * Renders a queue ticket as a bitmap and sends it to the printer as a Base64 JPEG. printTicket
 * calls createBitmap, which has defaultReceipt draw each section from top to bottom on a tall
 * white canvas and then turns the result by 180 degrees. The bitmap is then compressed, encoded
 * and passed with the ticket token to PrinterInstance.shared. defaultReceipt reads font sizes,
 * spacing and two-language label texts from the WebserviceState customization response, and image
 * files from ConfigManager paths. It keeps a running originY that each section advances by its
 * drawn height, and at the end the canvas is cropped to that height.
 */
package com.fenletor.common.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Base64

import com.fenletor.goqueuereceipt.webservice.ConfigManager
import com.fenletor.goqueuereceipt.webservice.WebserviceState

import java.io.ByteArrayOutputStream

class PrinterAdapter {
    companion object {
        /**
         * One instance is created on first access and reused by every caller; the default lazy
         * mode synchronizes that first creation.
         */
        val shared: PrinterAdapter by lazy { PrinterAdapter() }
    }

    /**
     * Returns whatever printImageWithBase64 returns for this job; the bitmap is recycled before
     * that call, so only the encoded string outlives this method.
     */
    fun printTicket(printData: com.fenletor.common.PrintData, callback: PrinterInstance.PrintJobListener?) : String {
        val bitmap = createBitmap(printData)

        val bos = ByteArrayOutputStream()
        // JPEG has no alpha channel, which is why the canvas is filled white before anything is
        // drawn.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        val bs = bos.toByteArray()
        // Base64.DEFAULT inserts line breaks into the output, unlike NO_WRAP.
        val base64String = Base64.encodeToString(bs, Base64.DEFAULT)

        bitmap.recycle()

        return PrinterInstance.shared.printImageWithBase64(printData.token, base64String, callback)
    }

    /**
     * Fixed pixel height of the scratch canvas that every section must fit into, because the final
     * crop to originY throws IllegalArgumentException if originY exceeds this height.
     */
    private val mBlankBitmapHeight = 4320

    private fun createBitmap(printData: com.fenletor.common.PrintData): Bitmap {
        // render the receipt 576 px wide
        val bitmap = defaultReceipt(printData, 576, 1f)

        // rotate 180 degrees
        val matrix = Matrix()
        matrix.postRotate(180f)
        // A 180 degree turn keeps the width and height, and the result is a separate bitmap, so
        // the unrotated source can be recycled right after.
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        bitmap.recycle()
        return rotatedBitmap
    }

    private fun defaultReceipt(printData: com.fenletor.common.PrintData, ticketWidth: Int, ticketRatio: Float): Bitmap {
        // Get response
        val state = WebserviceState.getInstance()
        val appsCusSet = state.globalAppsCustomizationResponse

        // set constants
        val normalTextSizeZh = Math.round(appsCusSet.normalTextSize * ticketRatio)
        val normalTextSizeEn = Math.round(appsCusSet.normalTextSizeEn * ticketRatio)
        val ticketNoSize = Math.round(appsCusSet.ticketNoFontSize * ticketRatio)
        val ppleSizeDefault = Math.round(appsCusSet.numberOfPeopleFontSize * ticketRatio)
        val nextLineSpace = Math.round(appsCusSet.nextLineSpace * ticketRatio)
        val nextLineInterval = Math.round(appsCusSet.nextSectionSpace * ticketRatio)
        // Half of each spacing value, by integer division: nextLineSpace 15 gives 7, which is
        // added as extra space per line in every StaticLayout, and nextSectionSpace 30 gives 15
        // between sections.
        val paddingInSection = (nextLineSpace / 2).toFloat()
        val paddingBwSections = (nextLineInterval / 2).toFloat()

        // set original vertical range
        var originY = 0

        // bitmap
        val ticketHeight = mBlankBitmapHeight
        // At 576 x 4320 with 4 bytes per pixel this canvas takes about 10 MB before it is cropped.
        val bitmap = Bitmap.createBitmap(ticketWidth, ticketHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // paint
        val paintFill = Paint()
        paintFill.color = Color.WHITE
        paintFill.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, ticketWidth.toFloat(), ticketHeight.toFloat(), paintFill)

        val paintStroke = Paint()
        paintStroke.color = Color.BLACK
        paintStroke.strokeWidth = 1f

        // text paint
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true

        // header
        val logo = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR)
        // A missing or undecodable logo file gives null, and the header is then skipped without
        // leaving any space.
        if (logo != null) {
            // The logo is centered horizontally, so a 400 px logo on a 576 px ticket starts at x =
            // 88.
            canvas.drawBitmap(logo, ((ticketWidth - logo.width) / 2).toFloat(), originY.toFloat(), paintStroke)
            originY += logo.height + Math.round(paddingBwSections)
            logo.recycle()
        }

        // Ticket No. label
        val ticketNoStrZh = appsCusSet.ticketNoZh
        val ticketNoStrEn = appsCusSet.ticketNoEn
        val ticketNoStrLine = "$ticketNoStrZh\n$ticketNoStrEn"
        val ticketNoRegularSpan = SpannableString(ticketNoStrLine)

        // The label has two lines, Chinese then English, joined by one newline; the +1 in the
        // second span skips that newline, which keeps the base paint size.
        ticketNoRegularSpan.setSpan(AbsoluteSizeSpan(normalTextSizeZh, true), 0, appsCusSet.ticketNoZh.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ticketNoRegularSpan.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), ticketNoStrZh.length + 1, ticketNoStrLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        paintStroke.textSize = normalTextSizeZh.toFloat()
        // The wider of the two label lines decides where the ticket number starts; it is measured
        // with paintStroke at the span sizes, not from the laid-out text.
        val widthRegularZh = getTextWidth(ticketNoStrZh, paintStroke)
        paintStroke.textSize = normalTextSizeEn.toFloat()
        val widthRegularEn = getTextWidth(ticketNoStrEn, paintStroke)
        val widthRegular = Math.max(widthRegularZh, widthRegularEn)

        // A base size of 0 leaves the sizing to the AbsoluteSizeSpans, which use dip units because
        // their second argument is true; only characters outside the spans, such as the newline,
        // take this size.
        textPaint.textSize = 0f
        val ticketNoLayout = StaticLayout(ticketNoRegularSpan, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, paddingInSection, false)
        canvas.save()
        canvas.translate(0f, originY.toFloat())
        ticketNoLayout.draw(canvas)
        canvas.restore()

        // shrink the ticket number until it fits beside the label
        val ticketNoWidthR = ticketWidth.toFloat() - widthRegular - 0f
        var ticketNoTextSize = ticketNoSize.toFloat()

        val fitBounds = Rect()
        // Each pass measures again at 99 % of the previous size, so 100 becomes 99, then 98.01,
        // until the glyph bounds fit the room.
        while (true) {
            val fitPaint = Paint()
            fitPaint.typeface = Typeface.DEFAULT
            fitPaint.textSize = ticketNoTextSize
            fitPaint.getTextBounds(printData.fullTicketNo, 0, printData.fullTicketNo.length, fitBounds)
            if (fitBounds.width() <= ticketNoWidthR) {
                break
            }
            // shrink text size by 1%
            ticketNoTextSize = (ticketNoTextSize * 0.99).toFloat()
        }

        // Ticket No.
        paintStroke.textSize = ticketNoTextSize
        val ticketNoBounds = getTextBounds(printData.fullTicketNo, paintStroke)
        // The baseline sits one bounds-height below originY, which lines the top of the number up
        // with the label top, and the number starts at x = widthRegular.
        canvas.drawText(printData.fullTicketNo, widthRegular, originY + ticketNoBounds.height().toFloat(), paintStroke)

        // Advancing by the taller of the label block and the number keeps these side-by-side parts
        // from overlapping the next section.
        originY += Math.max(ticketNoLayout.height, ticketNoBounds.height()) + Math.round(paddingInSection)

        // Person number
        val numberOfPersonZh = appsCusSet.numOfPplZh
        val dollerIndexZh = numberOfPersonZh.indexOf("$", 0, false)
        // replace swaps every "$" for the count, while the spans use only the first "$" position
        // from the template: "$ pax" with 12 gives "12 pax", with the bold count span at 0..2.
        val numberOfPersonZhStr = numberOfPersonZh.replace("$", "${printData.numberOfPeople}", false)
        val numberOfPersonEn = appsCusSet.numOfPplEn
        val dollerIndexEn = numberOfPersonEn.indexOf("$", 0, false)

        val numberOfPersonEnStr = numberOfPersonEn.replace("$", "${printData.numberOfPeople}", false)
        val numberOfPersonStr = "$numberOfPersonZhStr\n$numberOfPersonEnStr"
        val numberOfPersonSpan = SpannableString(numberOfPersonStr)

        // Spans are set only when the Chinese template contains "$"; the English size span is also
        // inside this branch.
        if (dollerIndexZh != -1) {

            numberOfPersonSpan.setSpan(AbsoluteSizeSpan(normalTextSizeZh, true), 0, dollerIndexZh, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            numberOfPersonSpan.setSpan(AbsoluteSizeSpan(ppleSizeDefault, true), dollerIndexZh, dollerIndexZh + "${printData.numberOfPeople}".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            numberOfPersonSpan.setSpan(StyleSpan(Typeface.BOLD), dollerIndexZh, dollerIndexZh + "${printData.numberOfPeople}".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            numberOfPersonSpan.setSpan(AbsoluteSizeSpan(normalTextSizeZh, true), dollerIndexZh + "${printData.numberOfPeople}".length, numberOfPersonZhStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            numberOfPersonSpan.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), numberOfPersonZhStr.length + 1, numberOfPersonStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // In the English line the count is bold only; its size comes from the English line
            // span. An English template with no "$" gets no bold span.
            if (dollerIndexEn != -1) {
                // The English offsets are shifted by the Chinese line length plus the newline, so
                // they address the second line of the combined string.
                numberOfPersonSpan.setSpan(StyleSpan(Typeface.BOLD), numberOfPersonZhStr.length + 1 + dollerIndexEn, numberOfPersonZhStr.length + 1 + dollerIndexEn + "${printData.numberOfPeople}".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

        }
        textPaint.textSize = 0f
        val numberOfPersonZhEnLayout = StaticLayout(numberOfPersonSpan, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, paddingInSection, false)
        canvas.save()
        canvas.translate(0f, originY.toFloat())
        numberOfPersonZhEnLayout.draw(canvas)
        canvas.restore()

        originY += numberOfPersonZhEnLayout.height + Math.round(paddingBwSections)
        // The date line has no spans, so its size comes from the paint in pixels rather than dip.
        textPaint.textSize = normalTextSizeEn.toFloat()
        // datetime
        val dateStatic = StaticLayout("${printData.date} ${printData.time}", textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, paddingInSection, false)
        canvas.save()
        canvas.translate(0f, originY.toFloat())
        dateStatic.draw(canvas)
        canvas.restore()

        originY += dateStatic.height + Math.round(paddingBwSections)
        textPaint.textSize = 0f

        // shop address

        val shopAddressZh = printData.shopAddressZh
        val shopAddressEn = printData.shopAddressEn
        val shopAddressStr = "$shopAddressZh\n$shopAddressEn"
        val shopAddrSpan = SpannableString(shopAddressStr)
        shopAddrSpan.setSpan(AbsoluteSizeSpan(normalTextSizeZh, true), 0, shopAddressZh.length , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        shopAddrSpan.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), shopAddressZh.length + 1 , shopAddressStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val shopAddr = StaticLayout(shopAddrSpan, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, paddingInSection, false)
        canvas.save()
        canvas.translate(0f, originY.toFloat())
        shopAddr.draw(canvas)
        canvas.restore()

        originY += shopAddr.height + Math.round(paddingBwSections)

        textPaint.textSize = normalTextSizeZh.toFloat()
        // location tel
        val shopPhoneLayput = StaticLayout(printData.shopTelephone, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, paddingInSection, false)
        canvas.save()
        canvas.translate(0f, originY.toFloat())
        shopPhoneLayput.draw(canvas)
        canvas.restore()

        originY += shopPhoneLayput.height + Math.round(paddingBwSections)


        // promotion
        val qrcode = BitmapFactory.decodeFile(ConfigManager.IMAGE_PROMOTION_DIR)
        if (qrcode != null) {
            canvas.drawBitmap(qrcode, ((ticketWidth - qrcode.width) / 2).toFloat(), originY.toFloat(), paintStroke)
            originY += qrcode.height + Math.round(paddingBwSections)
            qrcode.recycle()
        }

        // The alert prints when the party size is at least the configured threshold: with a
        // threshold of 6 it prints for 6 people but not for 5.
        val needAlert = printData.numberOfPeople >= WebserviceState.getInstance().getGlobalAppsConfigResponse().getPaxWarning().toInt()
        if (needAlert) {
            // alert

            val alertZh = appsCusSet.alertZh
            val alertEn = appsCusSet.alertEn
            val alertStr = "$alertZh\n$alertEn"
            val alertSpan = SpannableString(alertStr)
            alertSpan.setSpan(AbsoluteSizeSpan(normalTextSizeZh, true), 0, alertZh.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            alertSpan.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), alertZh.length + 1, alertStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            textPaint.textSize = 0f
            val alert = StaticLayout(alertSpan, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, paddingInSection, false)
            canvas.save()
            canvas.translate(0f, originY.toFloat())
            alert.draw(canvas)
            canvas.restore()

            originY += alert.height + Math.round(paddingBwSections)
        }

        // expired soon
        val expiredZh = appsCusSet.expiredZh
        val expiredEn = appsCusSet.expiredEn
        val expiredZhEnStr = "$expiredZh\n$expiredEn"
        val expiredSpan = SpannableString(expiredZhEnStr)

        expiredSpan.setSpan(
            AbsoluteSizeSpan(normalTextSizeZh, true),
            0,
            expiredZh.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        expiredSpan.setSpan(
            AbsoluteSizeSpan(normalTextSizeEn, true),
            expiredZh.length + 1,
            expiredZhEnStr.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        textPaint.textSize = 0f
        val expiredSoon = StaticLayout(expiredSpan, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, paddingInSection, false)
        canvas.save()
        canvas.translate(0f, originY.toFloat())
        expiredSoon.draw(canvas)
        canvas.restore()

        // No section gap is added here; the gap below is added only when a footer image exists, so
        // without one the crop ends right under the last text.
        originY += expiredSoon.height

        // footer
        val footer = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_FOOTER_DIR)
        if (footer != null) {
            originY += Math.round(paddingBwSections)
            canvas.drawBitmap(footer, ((ticketWidth - footer.width) / 2).toFloat(), originY.toFloat(), paintStroke)
            originY += footer.height
            footer.recycle()
        }

        // Crops from the top edge down to originY, the total height of everything drawn.
        val trimmedBitmap = Bitmap.createBitmap(bitmap, 0, 0, ticketWidth, originY)
        bitmap.recycle()
        return trimmedBitmap
    }

    /**
     * Returns the tight glyph bounds of the whole string at the paint's current size, measuring
     * inked pixels rather than advance width.
     */
    private fun getTextBounds(text: String, paint: Paint): Rect {
        return Rect().apply {
            paint.getTextBounds(text, 0, text.length, this)
        }
    }

    private fun getTextWidth(text: String, paint: Paint): Float {
        return getTextBounds(text, paint).width().toFloat()
    }

    private fun getTextHeight(text: String, paint: Paint): Float {
        return getTextBounds(text, paint).height().toFloat()
    }
}
