package com.talrerel.osmose.android.util.views

import android.support.annotation.DrawableRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talrerel.osmose.android.sealy.R
import java.io.Serializable

/**
 * Inflate buttons from factory methods
 *
 */
object ButtonFactory {
    /**
     * Factory method to bind data to a button
     *
     * @return the holder of the inflated view
     */
    @JvmStatic
    fun createButton(
        inflater: LayoutInflater, parent: ViewGroup,
        buttonText: String, @DrawableRes drawableRes: Int,
        listener: (View) -> Unit, isProduct: Boolean = false
    ): ButtonHolder {
        // Product buttons use the bookmark layout, so only one of imageView and bookmarkButton is
        // non-null.
        val holder = ButtonHolder(inflater.inflate(if (isProduct) R.layout.item_button_bookmark else R.layout.item_button, parent, false))

        if (isProduct) {
            // Fails if the chosen layout does not contain the matching image view id.
            holder.bookmarkButton!!.setImageResource(drawableRes)
        } else {
            holder.imageView!!.setImageResource(drawableRes)
        }
        holder.textView.text = buttonText
        holder.root.setOnClickListener(ClickListenerAdapter(listener))
        return holder
    }

    /**
     * Holds the root view of a button and its children.
     */
    class ButtonHolder(@JvmField val root: View) : Serializable {

        /** Container for the button image. */
        @JvmField val imageView: TalrerelImageView? = this.root.findViewById(R.id.item_button_image)
        /**
         * Null unless the bookmark layout was inflated.
         */
        @JvmField val bookmarkButton: BookmarkButton? = this.root.findViewById(R.id.item_button_bookmark)

        /** [TextView] used for the button label. */
        val textView: TalrerelTextView = this.root.findViewById(R.id.item_button_text)!!
    }
}
