/*
 * Declares fixed, fully opaque ARGB color constants for a light and a dark scheme, each pairing a
 * role with its matching On- content color, plus a few standalone accents. The two schemes mirror
 * each other by role name, so a theme can take one set wholesale.
 */
package com.prinotix.milthm.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryLight = Color(0xFF4A6572)
val OnPrimaryLight = Color(0xFFFFFFFF)
val PrimaryContainerLight = Color(0xFFD3E4F3)
val OnPrimaryContainerLight = Color(0xFF001F2A)
val SecondaryLight = Color(0xFF23333B)
val OnSecondaryLight = Color(0xFFFFFFFF)
val SecondaryContainerLight = Color(0xFFE8DEF8)
val OnSecondaryContainerLight = Color(0xFF1D192B)
val TertiaryLight = Color(0xFF7D5260)
val OnTertiaryLight = Color(0xFFFFFFFF)
val TertiaryContainerLight = Color(0xFFFFD8E4)
val OnTertiaryContainerLight = Color(0xFF31111D)
/**
 * Background and surface share one value in this scheme, as do their On- colors.
 */
val BackgroundLight = Color(0xFFF7F9FC)
val OnBackgroundLight = Color(0xFF191C1E)
val SurfaceLight = Color(0xFFF7F9FC)
val OnSurfaceLight = Color(0xFF191C1E)
val SurfaceVariantLight = Color(0xFFE7E0EC)
val OnSurfaceVariantLight = Color(0xFF49454F)
val ErrorLight = Color(0xFFB3261E)
val OnErrorLight = Color(0xFFFFFFFF)
val OutlineLight = Color(0xFF79747E)

/**
 * Several dark values reuse light container colors as content colors, e.g. OnPrimaryContainerDark
 * is PrimaryContainerLight's 0xFFD3E4F3.
 */
val PrimaryDark = Color(0xFFADC6D5)
val OnPrimaryDark = Color(0xFF1C3442)
val PrimaryContainerDark = Color(0xFF334A59)
val OnPrimaryContainerDark = Color(0xFFD3E4F3)
val SecondaryDark = Color(0xFFB9C8DA)
val OnSecondaryDark = Color(0xFF253140)
val SecondaryContainerDark = Color(0xFF4A4458)
val OnSecondaryContainerDark = Color(0xFFE8DEF8)
val TertiaryDark = Color(0xFFEFB8C8)
val OnTertiaryDark = Color(0xFF492532)
val TertiaryContainerDark = Color(0xFF633B48)
val OnTertiaryContainerDark = Color(0xFFFFD8E4)
/**
 * As in the light set, background and surface are identical here.
 */
val BackgroundDark = Color(0xFF111416)
val OnBackgroundDark = Color(0xFFE1E2E5)
val SurfaceDark = Color(0xFF111416)
val OnSurfaceDark = Color(0xFFE1E2E5)
val SurfaceVariantDark = Color(0xFF49454F)
val OnSurfaceVariantDark = Color(0xFFCAC4D0)
val ErrorDark = Color(0xFFF2B8B5)
val OnErrorDark = Color(0xFF601410)
val OutlineDark = Color(0xFF938F99)

/**
 * These accents belong to neither scheme set and are used on their own.
 */
val LightButtonColor = Color(0xFF968AF8)
val DarkButtonColor = Color(0xFF4230FB)

val SideBackgroundColor = Color(0xFFE7E1FD)

val TitleTextColor = Color(0xFF4F3DC7)
