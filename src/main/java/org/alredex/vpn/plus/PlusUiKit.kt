/*
 * Builds the app's Android views in code, with no layout XML. Each public factory takes a parent
 * ViewGroup, uses it only for its context and display density, and returns a styled view with
 * layout params already set; the caller still has to add it. The private helpers text, rounded,
 * button, fullWidth and dp are shared by every factory, and dp turns PlusTheme's dp values into
 * pixels. terminalHero creates two empty tagged text lines, and updateTerminalHero later finds
 * them by tag, so callers never hold references to those lines. Most factories set
 * LinearLayout.LayoutParams, so their result is meant to go into a LinearLayout.
 */
package org.alredex.vpn.plus

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Screen kit shared by every activity: builds the views in code from PlusTheme's colours, spacing,
 * radii and type sizes. Sizes in PlusTheme are dp and are turned into pixels here.
 */
object PlusUiKit {
    /**
     * updateTerminalHero finds the two hero lines by these tags, so the tag used in terminalHero
     * and the one used in the lookup must stay equal.
     */
    private const val HERO_STATUS_TAG = "plus.hero.status"
    private const val HERO_TUNNEL_TAG = "plus.hero.tunnel"

    /**
     * Changes and returns the given layout instead of creating one. The plain
     * ViewGroup.LayoutParams make it fill the window as the content view.
     */
    fun screenRoot(root: LinearLayout): LinearLayout = root.apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(PlusTheme.COLOR_BACKGROUND)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Creates the column but does not add it to parent; parent only supplies the context and the
     * density for the padding.
     */
    fun contentColumn(parent: ViewGroup): LinearLayout = LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(parent, PlusTheme.SPACE_SCREEN_H), dp(parent, PlusTheme.SPACE_SCREEN_V),
            dp(parent, PlusTheme.SPACE_SCREEN_H), dp(parent, PlusTheme.SPACE_SCREEN_V))
        layoutParams = fullWidth()
    }

    fun brandHeader(parent: ViewGroup, title: String): View = LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = fullWidth().apply { bottomMargin = dp(parent, PlusTheme.SPACE_SECTION) }
        addView(View(context).apply {
            // On a square view, a corner radius of half the side draws a circle. For example, 40
            // dp at density 2 gives an 80 px square with a 40 px radius.
            background = rounded(PlusTheme.COLOR_CAT_LIGHT, dp(parent, PlusTheme.HEADER_CAT_SIZE) / 2f)
            val size = dp(parent, PlusTheme.HEADER_CAT_SIZE)
            layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = dp(parent, PlusTheme.SPACE_ITEM) }
        })
        addView(text(this, title, PlusTheme.TYPE_BRAND, PlusTheme.COLOR_TEXT, bold = true))
    }

    /**
     * A panel holding a terminal window with the status and tunnel lines, and a cat beside it.
     */
    fun terminalHero(parent: ViewGroup): View = FrameLayout(parent.context).apply {
        // The hero has a fixed height, and its children are placed by absolute left and top
        // margins inside the FrameLayout, so they may overlap.
        background = rounded(PlusTheme.COLOR_SURFACE_ALT, dp(parent, PlusTheme.RADIUS_HERO), PlusTheme.COLOR_BORDER)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(parent, PlusTheme.HERO_HEIGHT))
            .apply { bottomMargin = dp(parent, PlusTheme.SPACE_SECTION) }
        addView(View(context).apply {
            background = rounded(PlusTheme.COLOR_CAT_MID, dp(parent, PlusTheme.HERO_CAT_SIZE) / 2f, PlusTheme.COLOR_CAT_DARK)
            val size = dp(parent, PlusTheme.HERO_CAT_SIZE)
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                leftMargin = dp(parent, PlusTheme.HERO_CAT_LEFT)
                topMargin = dp(parent, PlusTheme.HERO_CAT_TOP)
            }
        })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The grid is converted to pixels first and then halved with integer division, so an
            // odd pixel count rounds down, e.g. 25 px gives 12 px of padding.
            val pad = dp(parent, PlusTheme.HERO_GRID) / 2
            setPadding(pad, pad, pad, pad)
            background = rounded(PlusTheme.COLOR_CAT_DARK, dp(parent, PlusTheme.RADIUS_PANEL), PlusTheme.COLOR_PRIMARY)
            layoutParams = FrameLayout.LayoutParams(dp(parent, PlusTheme.HERO_WINDOW_WIDTH), dp(parent, PlusTheme.HERO_WINDOW_HEIGHT)).apply {
                leftMargin = dp(parent, PlusTheme.HERO_WINDOW_LEFT)
                topMargin = dp(parent, PlusTheme.HERO_WINDOW_TOP)
            }
            // Both lines start empty and only get text through updateTerminalHero; the monospace
            // typeface keeps terminal-style columns aligned.
            addView(text(this, "", PlusTheme.TYPE_TECH, PlusTheme.COLOR_PRIMARY).apply {
                tag = HERO_STATUS_TAG
                typeface = Typeface.MONOSPACE
            })
            addView(text(this, "", PlusTheme.TYPE_TECH, PlusTheme.COLOR_MUTED).apply {
                tag = HERO_TUNNEL_TAG
                typeface = Typeface.MONOSPACE
            })
        })
    }

    /**
     * findViewWithTag searches hero and all of its descendants. With the ?. calls, a view that
     * lacks either tagged line is left unchanged instead of failing.
     */
    fun updateTerminalHero(hero: View, status: String, tunnel: String) {
        hero.findViewWithTag<TextView>(HERO_STATUS_TAG)?.text = status
        hero.findViewWithTag<TextView>(HERO_TUNNEL_TAG)?.text = tunnel
    }

    fun heroStatus(parent: ViewGroup, text: String): TextView =
        text(parent, text, PlusTheme.TYPE_TITLE, PlusTheme.COLOR_TEXT, bold = true).apply {
            layoutParams = fullWidth().apply { bottomMargin = dp(parent, PlusTheme.SPACE_ITEM) }
        }

    fun statusPill(parent: ViewGroup, text: String, tone: PlusStatusTone): TextView =
        text(parent, text, PlusTheme.TYPE_CAPTION, toneColor(tone)).apply {
            val color = toneColor(tone)
            // Keeps the tone's RGB and replaces its alpha with 0x22, giving a faint fill behind
            // the pill. For example, 0xFFE53935 becomes 0x22E53935, while the stroke and the text
            // use the full tone colour.
            background = rounded((color and 0x00FFFFFF) or 0x22000000, PlusTheme.RADIUS_PILL, color)
            // Horizontal padding is worked out in dp before conversion, with integer halving. For
            // example, SPACE_PANEL 16 and SPACE_SM 4 give 12 dp on the sides and 4 dp top and
            // bottom.
            setPadding(dp(parent, PlusTheme.SPACE_PANEL / 2 + PlusTheme.SPACE_SM), dp(parent, PlusTheme.SPACE_SM),
                dp(parent, PlusTheme.SPACE_PANEL / 2 + PlusTheme.SPACE_SM), dp(parent, PlusTheme.SPACE_SM))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(parent, PlusTheme.SPACE_ITEM) }
        }

    /**
     * The when has no else, so each PlusStatusTone value needs a branch here. A pill's text, fill
     * and stroke all come from this one colour.
     */
    fun toneColor(tone: PlusStatusTone): Int = when (tone) {
        PlusStatusTone.SUCCESS -> PlusTheme.COLOR_PRIMARY
        PlusStatusTone.PROGRESS -> PlusTheme.COLOR_CAT_LIGHT
        PlusStatusTone.MUTED -> PlusTheme.COLOR_MUTED
        PlusStatusTone.DANGER -> PlusTheme.COLOR_DANGER
    }

    /**
     * The primary and secondary buttons differ only in height, fill and text colour; both share
     * the disabled look defined in button.
     */
    fun primaryButton(parent: ViewGroup, text: String, onClick: (View) -> Unit): Button =
        button(parent, text, PlusTheme.PRIMARY_ACTION_HEIGHT, PlusTheme.COLOR_PRIMARY, PlusTheme.COLOR_MINT_INK, onClick)

    fun secondaryButton(parent: ViewGroup, text: String, onClick: (View) -> Unit): Button =
        button(parent, text, PlusTheme.SECONDARY_ACTION_HEIGHT, PlusTheme.COLOR_SURFACE, PlusTheme.COLOR_TEXT, onClick)

    fun sectionLabel(parent: ViewGroup, text: String): TextView =
        text(parent, text.uppercase(), PlusTheme.TYPE_SECTION, PlusTheme.COLOR_DIM, bold = true).apply {
            layoutParams = fullWidth().apply {
                topMargin = dp(parent, PlusTheme.SPACE_SECTION)
                bottomMargin = dp(parent, PlusTheme.SPACE_ITEM)
            }
        }

    fun panel(parent: ViewGroup): LinearLayout = LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        val pad = dp(parent, PlusTheme.SPACE_PANEL)
        // Vertical padding is half the horizontal padding, so rows stacked in a panel sit closer
        // to its top and bottom edges than to its sides.
        setPadding(pad, pad / 2, pad, pad / 2)
        background = rounded(PlusTheme.COLOR_SURFACE, dp(parent, PlusTheme.RADIUS_PANEL), PlusTheme.COLOR_BORDER)
        layoutParams = fullWidth().apply { bottomMargin = dp(parent, PlusTheme.SPACE_ITEM) }
    }

    fun fieldRow(parent: ViewGroup, label: String, value: String): View = LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        val pad = dp(parent, PlusTheme.SPACE_SM)
        setPadding(0, pad, 0, pad)
        layoutParams = fullWidth()
        addView(text(this, label, PlusTheme.TYPE_BODY, PlusTheme.COLOR_MUTED).apply {
            // Zero width with weight 1 on both texts splits the row evenly, so a long label or
            // value wraps within its half instead of pushing the other text out.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        addView(text(this, value, PlusTheme.TYPE_BODY, PlusTheme.COLOR_TEXT).apply {
            // The value is right-aligned, and its start margin keeps it apart from the label when
            // both halves are full.
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = dp(parent, PlusTheme.SPACE_ITEM) }
        })
    }

    /**
     * One entry per item, the selected one marked; a tap runs the entry's action.
     */
    fun bottomNavigation(parent: ViewGroup, items: List<Pair<String, (View) -> Unit>>, selectedIndex: Int): View =
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(PlusTheme.COLOR_SURFACE)
            val pad = dp(parent, PlusTheme.SPACE_ITEM)
            setPadding(pad, pad, pad, pad)
            layoutParams = fullWidth()
            // The selected entry is found by position. A selectedIndex outside the list marks no
            // entry, and every entry still runs its own action on tap.
            items.forEachIndexed { index, (label, action) ->
                val selected = index == selectedIndex
                addView(text(this, label, PlusTheme.TYPE_NAV, if (selected) PlusTheme.COLOR_MINT_INK else PlusTheme.COLOR_MUTED, bold = selected).apply {
                    gravity = Gravity.CENTER
                    isSelected = selected
                    if (selected) background = rounded(PlusTheme.COLOR_PRIMARY, dp(parent, PlusTheme.RADIUS_NAV))
                    setPadding(0, pad, 0, pad)
                    // Equal weights with zero width give each entry the same share of the bar,
                    // however long its label is.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    setOnClickListener { action(it) }
                })
            }
        }

    private fun button(parent: ViewGroup, text: String, height: Int, fill: Int, ink: Int, onClick: (View) -> Unit): Button =
        Button(parent.context).apply {
            this.text = text
            isAllCaps = false
            textSize = PlusTheme.TYPE_BODY
            // Removing the state list animator drops the platform's elevation and shadow change on
            // press, so the flat rounded background stays as drawn.
            stateListAnimator = null
            val radius = dp(parent, PlusTheme.RADIUS_ACTION)
            // StateListDrawable uses the first entry whose state set matches. The disabled entry
            // must come before the empty set, which matches every state; otherwise a disabled
            // button would show the normal fill.
            background = StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), rounded(PlusTheme.COLOR_SURFACE_ALT, radius, PlusTheme.COLOR_BORDER))
                addState(intArrayOf(), rounded(fill, radius, PlusTheme.COLOR_BORDER))
            }
            // ColorStateList also takes the first matching entry, so the disabled colour again
            // comes before the catch-all entry with the button's ink.
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(PlusTheme.COLOR_DIM, ink),
            ))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(parent, height))
                .apply { bottomMargin = dp(parent, PlusTheme.SPACE_ITEM) }
            setOnClickListener { onClick(it) }
        }

    private fun text(parent: ViewGroup, value: String, size: Float, color: Int, bold: Boolean = false): TextView =
        TextView(parent.context).apply {
            text = value
            // A float textSize is in scaled pixels, so PlusTheme's type sizes follow the user's
            // font scale and need no dp conversion here.
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            // Passing the view's current typeface keeps its font family and only adds bold, so a
            // later monospace swap replaces this family.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun rounded(color: Int, radius: Float, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
            // The stroke width is 1 pixel and is not converted from dp, so the border line is
            // always one physical pixel wide.
            stroke?.let { setStroke(1, it) }
        }

    private fun fullWidth() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * The product is truncated toward zero. For example, 15 dp at density 2.625 gives 39.375,
     * which becomes 39 px.
     */
    private fun dp(parent: View, value: Int): Int = (value * parent.resources.displayMetrics.density).toInt()

    /**
     * The float version keeps the fraction; corner radii use it, and some callers divide the
     * result by 2f to get a circle's radius.
     */
    private fun dp(parent: View, value: Float): Float = value * parent.resources.displayMetrics.density
}
