/*
 * Dialog that renders the shareUrl argument as a QR code. ZXing encodes it into a bit matrix,
 * which is copied pixel by pixel into a bitmap shown in an ImageView.
 */
package com.galtavex.xmct.business.invite

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** A QR code of the "shareUrl" it is given. */
class PopupQrCode : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the dialog is shown without arguments, and the matrix is
        // requested at 360 by 360.
        val matrix = QRCodeWriter().encode(requireArguments().getString("shareUrl"), BarcodeFormat.QR_CODE, 360, 360)
        // RGB_565 has no alpha, which is enough for black and white.
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return AlertDialog.Builder(requireContext())
            .setTitle("扫码加入")
            .setView(ImageView(requireContext()).apply { setImageBitmap(bitmap) })
            .create()
    }
}
