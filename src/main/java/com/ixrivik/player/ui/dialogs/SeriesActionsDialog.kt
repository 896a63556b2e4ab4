/*
 * Shows a TV-oriented action dialog for one series, built in code with no layout file. newInstance
 * packs the series and its favorite state into the fragment arguments, and onCreate reads them
 * back. onCreateView builds the title, metadata, description and three buttons, and onStart sizes
 * the window. Button presses go to the hosting activity when it implements Listener. After each
 * toggle the favorite label flips locally, so the dialog stays open.
 */
package com.ixrivik.player.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.ixrivik.player.models.Movie

class SeriesActionsDialog : DialogFragment() {

    /**
     * Callbacks the host activity implements; an activity without this interface receives nothing.
     */
    interface Listener {
        fun onViewSeriesEpisodes(series: Movie)
        fun onToggleSeriesFavorite(series: Movie)
    }

    companion object {
        const val TAG = "SeriesActionsDialog"
        private const val ARG_SERIES = "arg_series"
        private const val ARG_IS_FAVORITE = "arg_is_favorite"

        /**
         * Arguments live in a Bundle so the series and favorite flag survive fragment recreation.
         */
        fun newInstance(series: Movie, isFavorite: Boolean): SeriesActionsDialog {
            return SeriesActionsDialog().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_SERIES, series)
                    putBoolean(ARG_IS_FAVORITE, isFavorite)
                }
            }
        }
    }

    private lateinit var series: Movie
    private var isFavorite: Boolean = false

    /**
     * Resolved on every read rather than cached, so it is null while detached and the safe calls
     * below skip the callback.
     */
    private val listener: Listener?
        get() = activity as? Listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a series argument the dialog closes itself; the state-loss variant avoids an
        // exception if state was already saved.
        val movie = readSeriesArgument()
        if (movie == null) {
            dismissAllowingStateLoss()
            return
        }
        series = movie

        isFavorite = arguments?.getBoolean(ARG_IS_FAVORITE, false) ?: false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // FLAG_DIM_BEHIND with dimAmount 0.82 darkens the screen behind the dialog heavily.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.attributes = dialog.window?.attributes?.apply {
            dimAmount = 0.82f
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(18).toFloat()
                setColor(Color.rgb(29, 32, 42))
                setStroke(dp(1), Color.argb(120, 133, 91, 210))
            }
        }

        val titleView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            text = series.displayTitle
            setTextColor(Color.WHITE)
            textSize = 22f
            gravity = Gravity.START
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

        val metadataView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(6)
            }
            text = buildMetadata()
            setTextColor(Color.rgb(190, 195, 208))
            textSize = 13f
        }

        val descriptionView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(12)
                bottomMargin = dp(20)
            }
            // A blank or whitespace-only plot falls back to the placeholder; long plots stop at
            // four lines with an ellipsis.
            text = series.plot?.trim()?.takeIf { it.isNotBlank() } ?: "Sin descripción disponible"
            setTextColor(Color.rgb(218, 220, 228))
            textSize = 14f
            maxLines = 4
            ellipsize = TextUtils.TruncateAt.END
        }

        val btnView = createTvButton("VER EPISODIOS", primary = true)
        val btnFavorite = createTvButton(if (isFavorite) "QUITAR DE FAVORITOS" else "AGREGAR A FAVORITOS", primary = false).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(8)
        }
        val btnCancel = createTvButton("CANCELAR", primary = false).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(8)
        }

        root.addView(titleView)
        root.addView(metadataView)
        root.addView(descriptionView)
        root.addView(btnView)
        root.addView(btnFavorite)
        root.addView(btnCancel)

        // Dismisses before calling back, so the host can open the episode screen without the
        // dialog on top.
        btnView.setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onViewSeriesEpisodes(series)
        }

        // The dialog stays open; the flag and label flip on every press regardless of what the
        // host does. Focus returns to this button so repeated remote presses keep working.
        btnFavorite.setOnClickListener {
            listener?.onToggleSeriesFavorite(series)
            isFavorite = !isFavorite
            btnFavorite.text = if (isFavorite) "QUITAR DE FAVORITOS" else "AGREGAR A FAVORITOS"
            btnFavorite.requestFocus()
        }

        btnCancel.setOnClickListener {
            dismissAllowingStateLoss()
        }

        // Posted so focus is requested after layout, making this button the initial D-pad focus.
        btnView.post {
            btnView.requestFocus()
        }

        return root
    }

    override fun onStart() {
        super.onStart()
        // A transparent background lets the rounded drawable corners show; width is 62 percent of
        // the screen, e.g. 1920 px gives 1190 px.
        dialog?.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setLayout((resources.displayMetrics.widthPixels * 0.62f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun createTvButton(text: String, primary: Boolean): MaterialButton {
        return MaterialButton(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52)
            )
            this.text = text
            isAllCaps = false
            textSize = 14f
            setTextColor(Color.WHITE)
            isFocusable = true
            // Not focusable in touch mode, so a tap clicks at once instead of first taking focus.
            isFocusableInTouchMode = false
            cornerRadius = dp(10)

            val normal = if (primary) {
                Color.rgb(91, 55, 170)
            } else {
                Color.rgb(52, 57, 69)
            }
            val focused = Color.rgb(133, 91, 210)

            setBackgroundColor(normal)

            // On focus the button turns lighter purple and scales to 1.025 over 120 ms; losing
            // focus restores both.
            setOnFocusChangeListener { view, hasFocus ->
                view.apply {
                    setBackgroundColor(if (hasFocus) focused else normal)
                    animate()
                        .scaleX(if (hasFocus) 1.025f else 1f)
                        .scaleY(if (hasFocus) 1.025f else 1f)
                        .setDuration(120)
                        .start()
                }
            }
        }
    }

    /**
     * Genre "Drama" with rating "7.5" gives "Serie  •  Drama  •  ★ 7.5"; with neither, only
     * "Serie".
     */
    private fun buildMetadata(): String {
        val metadata = mutableListOf("Serie")
        val genre = series.genre?.takeIf { it.isNotBlank() }
        // Ratings "0" and "0.0" count as missing, so unrated series show no star.
        val rating = series.rating?.takeIf {
            it.isNotBlank() && it != "0" && it != "0.0"
        }

        if (genre != null) metadata.add(genre)
        if (rating != null) metadata.add("★ $rating")

        return metadata.joinToString("  •  ")
    }

    @Suppress("DEPRECATION")
    private fun readSeriesArgument(): Movie? {
        val bundle = arguments ?: return null
        // API 33 and later use the typed overload; older versions use a safe cast, giving null for
        // any other type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable(ARG_SERIES, Movie::class.java)
        } else {
            bundle.getSerializable(ARG_SERIES) as? Movie
        }
    }

    /**
     * Multiplies by display density and truncates; at density 2.0, dp(28) is 56 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
