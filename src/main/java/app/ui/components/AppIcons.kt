/*
 * Builds the app's vector icons as a set of 24-unit-square ImageVector values held on one
 * singleton object, each made from SVG-style path strings. Most icons go through outlined or
 * thick, which both call buildIcon with a fixed stroke width. buildIcon looks up an optional faint
 * underlay by the icon's name, adds it first, then adds each given path as a round-capped black
 * stroke. filled makes a solid single-path icon instead. The lower block exposes the same vectors
 * under further property names, renamed on the JVM so their getters do not clash with the
 * capitalised ones.
 */
package app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Being an object, its properties are set up in declaration order the first time anything on it is
 * touched. Every icon is therefore parsed and built once, and each later read returns the same
 * ImageVector.
 */
object AppIcons {
    /**
     * Takes the outlined route, with a stroke width of 1.65 in the 24-unit viewport. buildIcon
     * also finds a "Download" entry in its table, so a translucent underlay is drawn beneath the
     * strokes.
     */
    val Download = outlined("Download", "M12 2v13m-5-5 5 5 5-5M4 16v5h16v-5")
    val Location = outlined(
        "Location",
        "M19 10c0 5-7 12-7 12S5 15 5 10a7 7 0 0 1 14 0Zm-4 0a3 3 0 1 1-6 0 3 3 0 0 1 6 0Z",
    )
    val Leaf = outlined("Leaf", "M20 4C9 1 3 8 5 15c2 6 13 7 15-11ZM4 21l10-11m-4 4 1-6m-1 6 6 1")
    val Box = outlined("Box", "m3 7 9-5 9 5v11l-9 5-9-5V7Zm0 0 9 5 9-5M12 12v11M7 4.8l9 5")
    val Sun = outlined(
        "Sun",
        "M16 12a4 4 0 1 1-8 0 4 4 0 0 1 8 0ZM12 2v2m0 16v2M2 12h2m16 0h2M5 5l1.5 1.5m11 11L19 19M5 19l1.5-1.5m11-11L19 5",
    )
    /**
     * Moon's underlay string in buildIcon is identical to this outline path, so the faint fill
     * covers exactly the area the outline encloses.
     */
    val Moon = outlined("Moon", "M20 15A9 9 0 0 1 9 4a9 9 0 1 0 11 11Z")
    val Bell = outlined("Bell", "M6 16V9a6 6 0 0 1 12 0v7l2 2H4l2-2Zm4 5h4M11 2h2")
    val ArrowLeft = outlined("ArrowLeft", "m14 5-7 7 7 7")
    val ChevronRight = outlined("ChevronRight", "m9 6 6 6-6 6")
    val ChevronDown = outlined("ChevronDown", "m6 9 6 6 6-6")
    val ChevronLeft = outlined("ChevronLeft", "m15 6-6 6 6 6")
    val X = outlined("X", "m6 6 12 12M6 18 18 6")
    val Bag = outlined("Bag", "M5 3h14l2 6a4 4 0 0 1-6 3 4 4 0 0 1-6 0 4 4 0 0 1-6-3l2-6ZM5 13v8h14v-8M9 21v-6h6v6")
    /**
     * Uses the same path string as Bag but is built by thick, so its strokes are 2.2 wide.
     * buildIcon strips the "Active" suffix, turning "BagActive" into "Bag", so this icon gets the
     * same translucent underlay as the plain one.
     */
    val BagActive = thick("BagActive", "M5 3h14l2 6a4 4 0 0 1-6 3 4 4 0 0 1-6 0 4 4 0 0 1-6-3l2-6ZM5 13v8h14v-8M9 21v-6h6v6")
    val Check = outlined("Check", "m4 12 5 5L20 6")
    /**
     * Passing several strings gives one separate stroked path per string, all with the same width,
     * cap and join.
     */
    val CheckCircle = outlined("CheckCircle", "M12,3a9,9 0 1,0 0,18a9,9 0 1,0 0,-18z", "m8.5 12.2 2.4 2.4 4.6-4.9")
    val XCircle = outlined("XCircle", "M12,3a9,9 0 1,0 0,18a9,9 0 1,0 0,-18z", "m15 9-6 6", "m9 9 6 6")
    val Info = outlined("Info", "M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0ZM12 11v6m0-10v.1")
    val Help = outlined("Help", "M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0ZM9.5 9a2.5 2.5 0 1 1 4.2 1.8c-1 .6-1.7 1-1.7 2.2M12 16h.01")
    val Alert = outlined("Alert", "M12 3 2.5 20h19z", "M12 9.5v4", "M12 17h.01")
    val Refresh = outlined("Refresh", "M20 8a8 8 0 1 0 0 8M20 3v5h-5")
    val Offline = outlined("Offline", "M2 8a16 16 0 0 1 20 0M5 12a11 11 0 0 1 14 0M8 16a5 5 0 0 1 8 0M12 20h.01")
    val Coin = outlined("Coin", "M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0Zm-8-6c-7 2-7 10-2 12 7-2 7-10 2-12Zm-3 3c4 1 4 5 1 7")
    val Filter = outlined("Filter", "M4 6h16M7 12h10M10 18h4")
    val Book = outlined("Book", "M12 6c-2.8-2-6-2.5-9-1.3v14c3-1.2 6.2-.7 9 1.3 2.8-2 6-2.5 9-1.3v-14C18 3.5 14.8 4 12 6Zm0 0v14M6 9l3 1m-3 3 3 1m6-4 3-1m-3 5 3-1")
    val BookActive = thick("BookActive", "M12 6c-2.8-2-6-2.5-9-1.3v14c3-1.2 6.2-.7 9 1.3 2.8-2 6-2.5 9-1.3v-14C18 3.5 14.8 4 12 6Zm0 0v14M6 9l3 1m-3 3 3 1m6-4 3-1m-3 5 3-1")
    val Checklist = outlined("Checklist", "M7 4h10a3 3 0 0 1 3 3v10a3 3 0 0 1-3 3H7a3 3 0 0 1-3-3V7a3 3 0 0 1 3-3Zm1 8 3 3 5-6")
    val ChecklistActive = thick("ChecklistActive", "M7 4h10a3 3 0 0 1 3 3v10a3 3 0 0 1-3 3H7a3 3 0 0 1-3-3V7a3 3 0 0 1 3-3Zm1 8 3 3 5-6")
    val More = outlined("More", "M5 12h.01M12 12h.01M19 12h.01")
    val List = outlined("List", "M4 6h1m4 0h11M4 12h1m4 0h11M4 18h1m4 0h11")
    val Grid = outlined("Grid", "M5 5h5v5H5Zm9 0h5v5h-5ZM5 14h5v5H5Zm9 0h5v5h-5Z")
    val Rows = outlined("Rows", "M5 5h14v5H5ZM5 14h14v5H5Z")
    val Doc = outlined("Doc", "M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8zM14 2v6h6M9 13h6M9 17h6")
    val Shield = outlined("Shield", "M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z", "m9 12 2 2 4-4")
    val Trash = outlined("Trash", "M3 6h18M9 6V3h6v3M5 6l1 15h12l1-15M10 10v7m4-7v7")
    val Clock = outlined("Clock", "M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0Zm-9-5v5l4 2")
    val Calendar = outlined("Calendar", "M7 4h10a3 3 0 0 1 3 3v11a3 3 0 0 1-3 3H7a3 3 0 0 1-3-3V7a3 3 0 0 1 3-3Zm1-2v5m8-5v5M4 9h16m-11 6 2 2 4-4")
    val Phone = outlined("Phone", "M8 2h8a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2Zm1 3h6m-4 15h2")
    val Lock = outlined("Lock", "M7 10h10a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2Zm1 0V6a4 4 0 0 1 8 0v4m-4 4v3")
    val Copy = outlined("Copy", "M10 8h9a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2h-9a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2ZM16 8V3H3v13h5")
    val Gift = outlined("Gift", "M5 9h14a2 2 0 0 1 2 2v2H3v-2a2 2 0 0 1 2-2ZM5 13v7a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1v-7M12 9v12m0-12C4 9 5 1 9 4l3 5Zm0 0c8 0 7-8 3-5l-3 5")
    val WeChat = outlined(
        "WeChat",
        "M9.2 4.2c-3.7 0-6.7 2.4-6.7 5.4 0 1.7 1 3.2 2.5 4.2l-.7 2.1 2.4-1.2c.8.2 1.6.3 2.5.3",
        "M15.6 9.4c-3 0-5.5 2-5.5 4.5s2.5 4.5 5.5 4.5c.8 0 1.5-.1 2.2-.4l2 1-.6-1.8c1.2-.8 1.9-2 1.9-3.3 0-2.5-2.4-4.5-5.5-4.5z",
    )
    val Heart = outlined("Heart", "M12 21 4 13C-2 6 6-1 12 6c6-7 14 0 8 7l-8 8Z")
    /**
     * Built by filled, so the shape is a solid fill with no stroke, and the name is never looked
     * up in buildIcon's underlay table.
     */
    val HeartFilled = filled("HeartFilled", "M12 20.3 4.9 13.2a4.6 4.6 0 0 1 6.5-6.5l.6.6.6-.6a4.6 4.6 0 0 1 6.5 6.5z")
    val Eye = outlined("Eye", "M2 12s3.6-6 10-6 10 6 10 6-3.6 6-10 6-10-6-10-6z", "M12 9.4a2.6 2.6 0 1 0 0 5.2 2.6 2.6 0 0 0 0-5.2z")
    val Person = outlined("Person", "M15.5 7a3.5 3.5 0 1 1-7 0 3.5 3.5 0 0 1 7 0ZM4.5 20c0-4 3.3-6.5 7.5-6.5s7.5 2.5 7.5 6.5")
    val PersonFilled = filled("PersonFilled", "M12 11.7a4.3 4.3 0 1 0 0-8.6 4.3 4.3 0 0 0 0 8.6ZM12 13.4c-4.1 0-7.4 2.6-7.4 5.7 0 .9.7 1.6 1.6 1.6h11.6c.9 0 1.6-.7 1.6-1.6 0-3.1-3.3-5.7-7.4-5.7Z")
    val PersonActive = thick("PersonActive", "M15.5 7a3.5 3.5 0 1 1-7 0 3.5 3.5 0 0 1 7 0ZM4.5 20c0-4 3.3-6.5 7.5-6.5s7.5 2.5 7.5 6.5")
    val Share = outlined("Share", "M12 16V3m-4 4 4-4 4 4M8 10H5v11h14V10h-3")
    val Search = outlined("Search", "M17 10a7 7 0 1 1-14 0 7 7 0 0 1 14 0Zm-2 5 6 6")
    val Play = outlined("Play", "M6 4h12a3 3 0 0 1 3 3v10a3 3 0 0 1-3 3H6a3 3 0 0 1-3-3V7a3 3 0 0 1 3-3ZM10 8l6 4-6 4V8Z")
    val Inbox = outlined("Inbox", "M6 16V9a6 6 0 0 1 12 0v7l2 2H4l2-2Zm4 5h4M11 2h2")
    val Bolt = outlined("Bolt", "M13 2 4 14h6l-1 8 9-12h-6z")
    val Trend = outlined("Trend", "M3 17l6-6 4 4 8-8", "M21 7v5h-5")
    val Sparkle = outlined("Sparkle", "M12 3v5", "M12 16v5", "M3 12h5", "M16 12h5", "m6.5 6.5 3 3", "m14.5 14.5 3 3", "m17.5 6.5-3 3", "m9.5 14.5-3 3")
    val Flame = outlined("Flame", "M12 22a6 6 0 0 0 6-6c0-2.5-1.4-4.2-2.8-5.8C13.8 8.6 13 7 13 4.5c-2.4 1.6-4 3.6-4 6 0 .9.3 1.7.8 2.3-1.6-.3-2.8-1.5-3.3-2.8-.4 1-.5 2-.5 3.1 0 4.4 2.7 8 6 8z")
    val Settings = outlined("Settings", "M9.5 2h5l.5 2.5 2 1.2 2.4-.8 2.5 4.2-1.9 1.7v2.4l1.9 1.7-2.5 4.2-2.4-.8-2 1.2-.5 2.5h-5L9 19.5l-2-1.2-2.4.8-2.5-4.2L4 13.2v-2.4l-1.9-1.7 2.5-4.2 2.4.8 2-1.2.5-2.5ZM15.5 12a3.5 3.5 0 1 1-7 0 3.5 3.5 0 0 1 7 0Z")
    val Wallet = outlined("Wallet", "M5 5h13a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5l14-3v3M16 10h5v6h-5a3 3 0 0 1 0-6Zm1 3h.1")
    val Compass = outlined("Compass", "M20.5 12a8.5 8.5 0 1 1-17 0 8.5 8.5 0 0 1 17 0ZM15.8 8.2l-2.4 5.2-5.2 2.4 2.4-5.2 5.2-2.4Z")
    val CompassActive = thick("CompassActive", "M20.5 12a8.5 8.5 0 1 1-17 0 8.5 8.5 0 0 1 17 0ZM15.8 8.2l-2.4 5.2-5.2 2.4 2.4-5.2 5.2-2.4Z")
    val ArrowRight = outlined("ArrowRight", "M4 12h15m-5-5 5 5-5 5")
    val Edit = outlined("Edit", "m3 17 13-13 4 4L7 21H3v-4Zm11-11 4 4")
    val Users = outlined("Users", "M15 8a3 3 0 1 1-6 0 3 3 0 0 1 6 0ZM5 21v-2a7 7 0 0 1 14 0v2M4 5a3 3 0 0 0 0 6m16-6a3 3 0 0 1 0 6M2 14v5m20-5v5")
    val Plus = outlined("Plus", "M12 4v16M4 12h16")
    val Minus = outlined("Minus", "M4 12h16")
    val Headset = outlined("Headset", "M7 3h10a4 4 0 0 1 4 4v8a4 4 0 0 1-4 4H9l-6 3V7a4 4 0 0 1 4-4ZM7 8h10M7 13h6")
    val Image = outlined("Image", "M6 3h12a3 3 0 0 1 3 3v12a3 3 0 0 1-3 3H6a3 3 0 0 1-3-3V6a3 3 0 0 1 3-3Zm-3 14 6-6 5 5 3-3 4 4M16 7h.1")
    val Scan = outlined("Scan", "M8 3H5a2 2 0 0 0-2 2v3M16 3h3a2 2 0 0 1 2 2v3M21 16v3a2 2 0 0 1-2 2h-3M8 21H5a2 2 0 0 1-2-2v-3M7 12h10")


    // camelCase spellings the screens use; each reads the icon above.
    @get:JvmName("instanceAlias") val instance: AppIcons get() = this
    /**
     * Both instance and current return the object itself, so callers that go through an
     * instance-style accessor reach the same icons.
     */
    @get:JvmName("currentAlias") val current: AppIcons get() = this
    /**
     * Each lowerCamel property would compile to the same getter name as its capitalised
     * counterpart; for example, chevronRight and ChevronRight both become getChevronRight, which
     * the JVM rejects as a clash. The JvmName annotation gives the getter a distinct name. The
     * getter hands back the already built vector, so no new ImageVector is made on any read.
     */
    @get:JvmName("chevronRightAlias") val chevronRight: ImageVector get() = ChevronRight
    @get:JvmName("usersAlias") val users: ImageVector get() = Users
    @get:JvmName("giftAlias") val gift: ImageVector get() = Gift
    @get:JvmName("shareAlias") val share: ImageVector get() = Share
    @get:JvmName("searchAlias") val search: ImageVector get() = Search
    @get:JvmName("infoAlias") val info: ImageVector get() = Info
    @get:JvmName("headsetAlias") val headset: ImageVector get() = Headset
    @get:JvmName("checkCircleAlias") val checkCircle: ImageVector get() = CheckCircle
    @get:JvmName("calendarAlias") val calendar: ImageVector get() = Calendar
    @get:JvmName("checklistAlias") val checklist: ImageVector get() = Checklist
    @get:JvmName("bookAlias") val book: ImageVector get() = Book
    @get:JvmName("alertAlias") val alert: ImageVector get() = Alert
    @get:JvmName("weChatAlias") val weChat: ImageVector get() = WeChat
    @get:JvmName("settingsAlias") val settings: ImageVector get() = Settings
    @get:JvmName("plusAlias") val plus: ImageVector get() = Plus
    @get:JvmName("personAlias") val person: ImageVector get() = Person
    @get:JvmName("locationAlias") val location: ImageVector get() = Location
    @get:JvmName("imageAlias") val image: ImageVector get() = Image
    @get:JvmName("coinAlias") val coin: ImageVector get() = Coin
    @get:JvmName("arrowLeftAlias") val arrowLeft: ImageVector get() = ArrowLeft
    @get:JvmName("trashAlias") val trash: ImageVector get() = Trash
    @get:JvmName("scanAlias") val scan: ImageVector get() = Scan
    @get:JvmName("refreshAlias") val refresh: ImageVector get() = Refresh
    @get:JvmName("phoneAlias") val phone: ImageVector get() = Phone
    @get:JvmName("moreAlias") val more: ImageVector get() = More
    @get:JvmName("listAlias") val list: ImageVector get() = List
    @get:JvmName("inboxAlias") val inbox: ImageVector get() = Inbox
    @get:JvmName("helpAlias") val help: ImageVector get() = Help
    @get:JvmName("docAlias") val doc: ImageVector get() = Doc
    @get:JvmName("bellAlias") val bell: ImageVector get() = Bell
    @get:JvmName("bagAlias") val bag: ImageVector get() = Bag
    @get:JvmName("xCircleAlias") val xCircle: ImageVector get() = XCircle
    @get:JvmName("walletAlias") val wallet: ImageVector get() = Wallet
    @get:JvmName("trendAlias") val trend: ImageVector get() = Trend
    @get:JvmName("sunAlias") val sun: ImageVector get() = Sun
    @get:JvmName("shieldAlias") val shield: ImageVector get() = Shield
    @get:JvmName("personActiveAlias") val personActive: ImageVector get() = PersonActive
    @get:JvmName("offlineAlias") val offline: ImageVector get() = Offline
    @get:JvmName("minusAlias") val minus: ImageVector get() = Minus
    @get:JvmName("lockAlias") val lock: ImageVector get() = Lock
    @get:JvmName("leafAlias") val leaf: ImageVector get() = Leaf
    @get:JvmName("eyeAlias") val eye: ImageVector get() = Eye
    @get:JvmName("editAlias") val edit: ImageVector get() = Edit
    @get:JvmName("downloadAlias") val download: ImageVector get() = Download
    @get:JvmName("chevronDownAlias") val chevronDown: ImageVector get() = ChevronDown
    @get:JvmName("checkAlias") val check: ImageVector get() = Check
    @get:JvmName("boxAlias") val box: ImageVector get() = Box
    @get:JvmName("arrowRightAlias") val arrowRight: ImageVector get() = ArrowRight
    @get:JvmName("clockAlias") val clock: ImageVector get() = Clock
    @get:JvmName("compassAlias") val compass: ImageVector get() = Compass
    /**
     * The close property and X name the same vector, and X is the property that stores it.
     */
    @get:JvmName("closeAlias") val close: ImageVector get() = X
    /**
     * Both document and doc return the Doc vector, so either spelling draws the same icon.
     */
    @get:JvmName("documentAlias") val document: ImageVector get() = Doc
    // The app icon on the login screen; no art ships for it, so the bag glyph stands in.
    @get:JvmName("cookingPotAlias") val cookingPot: ImageVector get() = Bag
    @get:JvmName("wechatAlias") val wechat: ImageVector get() = WeChat
    // Names with no icon of their own; each reads the nearest glyph above.
    @get:JvmName("ImageOffAlias") val ImageOff: ImageVector get() = Image
    @get:JvmName("PhotoAlias") val Photo: ImageVector get() = Image
    @get:JvmName("OrdersAlias") val Orders: ImageVector get() = List
    @get:JvmName("getListAlias") val getList: ImageVector get() = List
    @get:JvmName("DeleteAlias") val Delete: ImageVector get() = Trash
    @get:JvmName("AddAlias") val Add: ImageVector get() = Plus
    /**
     * A function form of the bag alias. Its JVM name bag does not collide with the bagAlias
     * getter, and it returns the same Bag vector as the property.
     */
    fun bag(): ImageVector = Bag

    /**
     * Sets the outline style used by most icons by forwarding the name and path strings to
     * buildIcon with a 1.65 stroke width. The spread operator passes the vararg array on as
     * separate arguments, so each string still becomes its own path.
     */
    fun outlined(name: String, vararg paths: String): ImageVector =
        buildIcon(name, 1.65f, *paths)

    /**
     * Heavier variant of outlined that uses a 2.2 width instead of 1.65 and is used for the Active
     * icons. Because buildIcon trims "Active" from the name before its table lookup, each thick
     * icon keeps the underlay of its plain counterpart.
     */
    fun thick(name: String, vararg paths: String): ImageVector =
        buildIcon(name, 2.2f, *paths)

    /**
     * Takes exactly one path and fills it solid black, at the same 24 by 24 dp size and 24-unit
     * viewport as buildIcon. It adds no stroke and does no underlay lookup, so the outline widths
     * and the name table play no part here.
     */
    fun filled(name: String, path: String): ImageVector =
        ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .addPath(
                pathData = addPathNodes(path),
                fill = SolidColor(Color.Black),
            )
            .build()

    /**
     * Shared builder behind outlined and thick. The stroke width is in viewport units, so at the
     * default size a width of 1.65 draws 1.65 dp and scales when the icon is drawn larger or
     * smaller. Path strings use SVG path syntax, which addPathNodes parses into path nodes. If no
     * paths are given and the name has no table entry, the built vector contains nothing to draw.
     */
    fun buildIcon(name: String, strokeWidth: Float, vararg paths: String): ImageVector {
        // The viewport and default size match one to one, so path coordinates from 0 to 24 map
        // directly onto dp at the default size.
        val builder = ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        // Translucent fill drawn beneath the outline of some icons
        val fillPath = when (name.removeSuffix("Active")) {
            "Person" -> "M5 20c0-4 3-6 7-6s7 2 7 6Z"
            "Headset" -> "M3 12h18v3a4 4 0 0 1-4 4H9l-6 3Z"
            "Search" -> "M17 10a7 7 0 1 1-14 0 7 7 0 0 1 14 0Z"
            "Wallet" -> "M3 8h17v11a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2Z"
            "Compass" -> "m15.8 8.2-2.4 5.2-5.2 2.4 2.4-5.2Z"
            "Calendar" -> "M4 9h16v9a3 3 0 0 1-3 3H7a3 3 0 0 1-3-3Z"
            "Qr" -> "M3 3h6v6H3zM15 3h6v6h-6zM3 15h6v6H3z"
            "Bag" -> "M5 13h14v8H5Z"
            "Box" -> "M3 7l9 5v11l-9-5Z"
            "Sun" -> "M16 12a4 4 0 1 1-8 0 4 4 0 0 1 8 0Z"
            "Bell" -> "M6 11h12v5l2 2H4l2-2Z"
            "Book" -> "M3 5c3-1 6-.5 9 1v14c-3-1.5-6-2-9-1Z"
            "Coin" -> "M13 6c-7 2-7 10-2 12 7-2 7-10 2-12Z"
            "Copy" -> "M8 8h13v13H8Z"
            "Edit" -> "m3 17 4 4H3Z"
            "Gift" -> "M5 13h14v7H5Z"
            "Info" -> "M3 12h18a9 9 0 0 1-18 0Z"
            "Leaf" -> "M20 4C9 1 3 8 5 15c2 6 13 7 15-11Z"
            "Lock" -> "M5 10h14v11H5Z"
            "Moon" -> "M20 15A9 9 0 0 1 9 4a9 9 0 1 0 11 11Z"
            "Play" -> "M3 8h18v9a3 3 0 0 1-3 3H6a3 3 0 0 1-3-3Z"
            "Send" -> "m3 3 18 9H7Z"
            "Clock" -> "M12 3v9l7 4a9 9 0 0 0-7-13Z"
            "Heart" -> "M12 21 4 13C-2 6 6-1 12 6c6-7 14 0 8 7Z"
            "Image" -> "M3 17l6-6 5 5 3-3 4 4v4H3Z"
            "Inbox" -> "M6 11h12v5l2 2H4l2-2Z"
            "Phone" -> "M6 15h12v5H6Z"
            "Trash" -> "M5 6h14l-1 15H6Z"
            "Users" -> "M5 21v-2a7 7 0 0 1 14 0v2Z"
            "Download" -> "M4 17h16v4H4Z"
            "Location" -> "M19 10c0 5-7 12-7 12S5 15 5 10Z"
            else -> null
        }
        // The lookup above keys on the name with any trailing "Active" removed, so "PersonActive"
        // matches "Person". Names not in the table, such as "Check", get null and no underlay. The
        // underlay is added before the strokes because vector paths draw in the order they were
        // added, which keeps it beneath the outline.
        if (fillPath != null) {
            // Fills the underlay black at 12 percent alpha. When drawn with a tint color filter,
            // as Compose's Icon applies by default, the black is replaced by the tint while the
            // low alpha is kept. The underlay therefore stays faint against the full-strength
            // strokes.
            builder.addPath(
                pathData = addPathNodes(fillPath),
                fill = SolidColor(Color.Black),
                fillAlpha = 0.12f,
            )
        }
        // Each string becomes its own path with identical stroke settings and no fill, so open
        // shapes stay open. Round caps and joins soften the line ends and corners.
        paths.forEach {
            builder.addPath(
                pathData = addPathNodes(it),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = strokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // The finished vector is returned here, and the property that called the builder keeps it
        // for the lifetime of the object.
        return builder.build()
    }
}
