/*
 * Maps short icon names to vector drawables in the app's resources and exposes each one as a
 * read-only property on a singleton. Each property has only a getter and no backing field, so
 * every read calls ImageVector.vectorResource with a drawable id. Because each getter is
 * @Composable, these properties can only be read from inside a composable function. Most names
 * come in pairs: the plain name reads a drawable ending in _fill, and the Outlined name reads the
 * same drawable without that suffix. Some names stand alone or point to a drawable whose name
 * differs from the property. The object holds no state, so any reuse of a loaded vector across
 * reads comes from vectorResource, not from this object.
 */
package org.torravik.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import org.torravik.R

/**
 * Icons used in Torravik, loaded from the app's vector drawable resources.
 */
object TorravikIcons {
    /**
     * The filled variant of the pair reads the _fill drawable. Renaming or removing that resource
     * breaks this reference when R is regenerated at build time, not at runtime.
     */
    val Person: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_person_fill)
    /**
     * The Outlined variant reads the unsuffixed drawable. Callers can switch between the two
     * states by choosing the property, for example filled when selected and outlined otherwise.
     */
    val PersonOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_person)

    val Delete: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_delete_fill)
    val DeleteOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_delete)

    val Close: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_close_fill)
    val CloseOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_close)

    val Add: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_add_fill)
    val AddOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_add)

    val CheckCircle: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_check_circle_fill)
    val CheckCircleOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_check_circle)

    val CallEnd: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_call_end_fill)
    val CallEndOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_call_end)

    val Videocam: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_videocam_fill)
    val VideocamOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_videocam)

    /**
     * Phone and Call further down both read sym_call_fill, and PhoneOutlined and CallOutlined both
     * read sym_call. Editing either drawable changes both names at once.
     */
    val Phone: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_call_fill)
    val PhoneOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_call)

    val PersonAdd: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_person_add_fill)
    val PersonAddOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_person_add)

    /**
     * The property name differs from the resource here. CameraAlt reads the sym_photo_camera
     * drawables, so a search by property name will not find the drawable file.
     */
    val CameraAlt: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_photo_camera_fill)
    val CameraAltOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_photo_camera)

    /**
     * Bell reads the notifications drawable and has no outlined partner. BellSlash reads the
     * filled notifications_off drawable and also stands alone.
     */
    val Bell: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_notifications_fill)
    val BellSlash: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_notifications_off_fill)
    /**
     * ImageOutlined has no filled partner in this object; it reads only the unsuffixed sym_image
     * drawable.
     */
    val ImageOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_image)

    val VolumeUp: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_volume_up_fill)
    val VolumeUpOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_volume_up)

    /**
     * RadioButtonUnchecked and its Outlined form are split by AddCircle. AddCircle reads only the
     * filled add_circle drawable and has no outlined counterpart.
     */
    val RadioButtonUnchecked: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_radio_button_unchecked_fill)
    val AddCircle: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_add_circle_fill)
    val RadioButtonUncheckedOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_radio_button_unchecked)

    val Edit: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_edit_fill)
    val EditOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_edit)

    /**
     * KeyboardArrowRight reads the chevron_right drawables, the same two that ChevronRight and
     * ChevronRightOutlined read further down. The two names therefore always render identically.
     */
    val KeyboardArrowRight: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_chevron_right_fill)
    val KeyboardArrowRightOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_chevron_right)
    val Settings: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_settings_fill)
    val SettingsOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_settings)

    val StopCircle: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_stop_circle_fill)
    val StopCircleOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_stop_circle)

    val Mic: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mic_fill)
    val MicOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mic)

    /**
     * Unlike the right arrow, this one reads drawables named keyboard_arrow_down, so the down and
     * right arrows come from differently named resource families.
     */
    val KeyboardArrowDown: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_keyboard_arrow_down_fill)
    val KeyboardArrowDownOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_keyboard_arrow_down)

    val Info: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_info_fill)
    val InfoOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_info)

    val Call: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_call_fill)
    val CallOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_call)

    /**
     * Three related families follow without blank-line grouping: volume_off, volume_mute and the
     * visibility pair. Each still follows the _fill and unsuffixed convention.
     */
    val VolumeOff: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_volume_off_fill)
    val VolumeOffOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_volume_off)
    val VolumeMute: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_volume_mute_fill)
    val VolumeMuteOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_volume_mute)
    val Visibility: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_visibility_fill)
    val VisibilityOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_visibility)
    val VisibilityOff: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_visibility_off_fill)
    val VisibilityOffOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_visibility_off)

    val CloudUpload: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_cloud_upload_fill)
    val CloudUploadOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_cloud_upload)

    val BugReport: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_bug_report_fill)
    val BugReportOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_bug_report)
    val Bolt: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_bolt_fill)
    val BoltOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_bolt)
    /**
     * People reads the group drawables, not ones named after the property.
     */
    val People: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_group_fill)
    val PeopleOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_group)

    val MicOff: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mic_off_fill)
    val MicOffOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mic_off)

    val Key: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_key_fill)
    val KeyOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_key)

    /**
     * Email reads the mail drawables, and Security further down reads the shield_lock drawables.
     * Both names differ from their resource names.
     */
    val Email: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mail_fill)
    val EmailOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mail)

    val Security: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_shield_lock_fill)
    val SecurityOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_shield_lock)

    /**
     * Cancel sits between Search and SearchOutlined and reads only a filled cancel drawable, with
     * no outlined counterpart.
     */
    val Search: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_search_fill)
    val Cancel: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_cancel_fill)
    val SearchOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_search)
    val PlayCircle: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_play_circle_fill)
    val PlayCircleOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_play_circle)
    val OpenInFull: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_open_in_full_fill)
    val OpenInFullOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_open_in_full)
    val MoreVert: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_more_vert_fill)
    val MoreVertOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_more_vert)
    val MarkEmailRead: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mark_email_read_fill)
    val MarkEmailReadOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mark_email_read)
    /**
     * The drawable names here keep the ios_share wording of the property, so the property and
     * resource names line up directly.
     */
    val IosShare: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_ios_share_fill)
    val IosShareOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_ios_share)
    val History: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_history_fill)
    val HistoryOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_history)
    val FiberManualRecord: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_fiber_manual_record_fill)
    val FiberManualRecordOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_fiber_manual_record)
    val Error: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_error_fill)
    val ErrorOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_error)
    val DeleteSweep: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_delete_sweep_fill)
    val DeleteSweepOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_delete_sweep)
    /**
     * ChevronRight duplicates the KeyboardArrowRight mapping. Both resolve to
     * sym_chevron_right_fill and sym_chevron_right.
     */
    val ChevronRight: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_chevron_right_fill)
    val ChevronRightOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_chevron_right)
    val Check: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_check_fill)
    val CheckOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_check)
    /**
     * Schedule reads the unsuffixed sym_schedule drawable even though it has the plain name. From
     * here on, several single icons break the convention that plain names read _fill resources.
     */
    val Schedule: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_schedule)
    /**
     * BackHand has only a filled form, read from the _fill drawable.
     */
    val BackHand: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_back_hand_fill)
    val Cameraswitch: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_cameraswitch_fill)
    val CameraswitchOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_cameraswitch)
    /**
     * Handyman, Globe, PhotoLibrary, Mood, Palette, Contrast and ListBulleted each read an
     * unsuffixed drawable and have no Outlined partner. Globe reads sym_language and ListBulleted
     * reads sym_format_list_bulleted.
     */
    val Handyman: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_handyman)
    val Globe: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_language)
    /**
     * LockFill puts the fill suffix in the property name itself and reads sym_lock_fill. There is
     * no plain Lock or LockOutlined property.
     */
    val LockFill: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_lock_fill)
    val PhotoLibrary: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_photo_library)
    val Mood: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mood)
    val Palette: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_palette)
    val Contrast: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_contrast)
    val ListBulleted: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_format_list_bulleted)

    val AttachFile: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_attach_file_fill)
    val AttachFileOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_attach_file)

    /**
     * ChatBubble reads the mode_comment drawables. Message reads only a filled message drawable
     * and sits between the ChatBubble pair.
     */
    val ChatBubble: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mode_comment_fill)
    val Message: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_message_fill)
    val ChatBubbleOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_mode_comment)
    /**
     * AccountCircleOutlined reads the unsuffixed account_circle drawable and has no filled
     * counterpart here.
     */
    val AccountCircleOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_account_circle)

    /**
     * Two back-arrow families are kept apart: ArrowBackIos reads the arrow_back_ios drawables and
     * ArrowBack reads the arrow_back drawables, so each name draws a different shape.
     */
    val ArrowBackIos: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_arrow_back_ios_fill)
    val ArrowBackIosOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_arrow_back_ios)
    val ArrowBack: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_arrow_back_fill)
    val ArrowBackOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_arrow_back)

    /**
     * Forward sits between Send and SendOutlined and reads the unsuffixed sym_forward drawable,
     * with no filled form.
     */
    val Send: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_send_fill)
    val Forward: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_forward)
    val SendOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_send)

    /**
     * VideocamOff follows the usual pair convention, reading videocam_off_fill for the plain name
     * and videocam_off for the Outlined name.
     */
    val VideocamOff: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_videocam_off_fill)
    val VideocamOffOutlined: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_videocam_off)
    /**
     * PhoneOutgoing and PhoneIncoming each read a single unsuffixed drawable and have no filled or
     * outlined variants.
     */
    val PhoneOutgoing: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_phone_outgoing)
    val PhoneIncoming: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.sym_phone_incoming)
}
