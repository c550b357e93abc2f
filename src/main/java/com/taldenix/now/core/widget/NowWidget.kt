/*
 * Renders a home-screen widget showing the latest moment from the user's first squad, or a status
 * message when there is none. provideGlance runs one effect that shows cached data first, then
 * checks login, squads and the latest moment through the repositories. Each outcome is written
 * into a WidgetState held in composition state. NowWidgetUI redraws from that state plus a
 * separate background bitmap, which getImageBitmap loads with Coil and softens through blurBitmap.
 */
package com.taldenix.now.core.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.taldenix.now.MainActivity
import com.taldenix.now.R
import com.taldenix.now.core.util.Base64Fetcher
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray500

class NowWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Starts as Loading; each branch of the effect overwrites it, and every write triggers
            // a recomposition of NowWidgetUI.
            val widgetState = remember { mutableStateOf<WidgetState>(WidgetState.Loading) }
            // Kept apart from widgetState so the text can appear before the image is ready; null
            // means no photo is drawn.
            val backgroundBitmap = remember { mutableStateOf<Bitmap?>(null) }
            // remember keeps one repository instance across recompositions of this content.
            val authRepository = remember { AuthRepository() }
            val squadRepository = remember { SquadRepository() }

            // The Unit key makes the effect run once per provideContent session rather than on
            // each recomposition.
            LaunchedEffect(Unit) {
                try {
                    Log.d("NowWidget", "LaunchedEffect: Starting data fetch")
                    
                    // Attempt to load from cache for instant feedback
                    val cached = WidgetCache.load(context)
                    // A cache hit shows Success at once, while a miss leaves Loading up until the
                    // network path sets a state. The fresh fetch still runs afterwards and may
                    // replace the cached Success, even with LoggedOut or NoSquad.
                    if (cached != null) {
                        Log.d("NowWidget", "Loaded from cache: ${cached.second}")
                        widgetState.value = WidgetState.Success(cached.first, cached.second, cached.third)
                        // Awaited before the fresh fetch starts, so a slow image load delays the
                        // network check.
                        backgroundBitmap.value = getImageBitmap(context, cached.first)
                    }

                    // Fetch fresh data
                    Log.d("NowWidget", "Fetching fresh data...")
                    val currentUserId = authRepository.getCurrentUserId()
                    if (currentUserId == null) {
                        Log.w("NowWidget", "User not logged in")
                        widgetState.value = WidgetState.LoggedOut
                        // Each early return skips WidgetCache.save, so the cache keeps the last
                        // successful moment.
                        return@LaunchedEffect
                    }

                    val squads = squadRepository.getUserSquads(currentUserId)
                    if (squads.isEmpty()) {
                        Log.w("NowWidget", "No squads for user $currentUserId")
                        widgetState.value = WidgetState.NoSquad
                        return@LaunchedEffect
                    }

                    // Only the first squad in the returned list is consulted; any other squads
                    // never reach the widget.
                    val latestMomentResult = squadRepository.getLatestSquadMoment(squads.first().id)
                    if (latestMomentResult == null) {
                        Log.d("NowWidget", "No moments today")
                        widgetState.value = WidgetState.NoMoments(squads.first().name)
                        return@LaunchedEffect
                    }

                    // The result destructures into the post and the poster's username.
                    val (post, username) = latestMomentResult
                    Log.d("NowWidget", "Found moment from $username at ${post.photoUrl}")
                    widgetState.value = WidgetState.Success(post.photoUrl, username, squads.first().name)

                    // Saved before the bitmap load, so a failing image still leaves the moment
                    // cached.
                    WidgetCache.save(context, post.photoUrl, username, squads.first().name)
                    backgroundBitmap.value = getImageBitmap(context, post.photoUrl)
                } catch (e: Exception) {
                    Log.e("NowWidget", "CRITICAL ERROR in widget logic", e)
                }
            }

            NowWidgetUI(widgetState.value, backgroundBitmap.value)
        }
    }

    @Composable
    private fun NowWidgetUI(state: WidgetState, bitmap: Bitmap?) {
        val dark   = NowBlack
        val white  = Color.White
        val muted  = Color(0xFF8A8A8A)
        val gray   = NowGray500
        // Alpha byte 0x33 is 51 of 255, about 20 percent white, giving a faint pill over the dark
        // overlay.
        val pill   = Color(0x33FFFFFF)

        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(dark)
                .clickable(actionStartActivity<MainActivity>()),
            contentAlignment = Alignment.Center
        ) {
            when (state) {
                is WidgetState.Loading -> {
                    Column(modifier = GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("NOW", style = TextStyle(color = ColorProvider(white), fontSize = 15.sp, fontWeight = FontWeight.Bold))
                        Spacer(GlanceModifier.height(4.dp))
                        Text("Loading...", style = TextStyle(color = ColorProvider(gray), fontSize = 11.sp))
                    }
                }
                is WidgetState.LoggedOut -> {
                    Column(modifier = GlanceModifier.fillMaxSize().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("NOW", style = TextStyle(color = ColorProvider(white), fontSize = 16.sp, fontWeight = FontWeight.Bold))
                        Spacer(GlanceModifier.height(4.dp))
                        Text("Sign in to view moments", style = TextStyle(color = ColorProvider(muted), fontSize = 11.sp))
                    }
                }
                is WidgetState.NoSquad -> {
                    Column(modifier = GlanceModifier.fillMaxSize().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("NOW", style = TextStyle(color = ColorProvider(white), fontSize = 16.sp, fontWeight = FontWeight.Bold))
                        Spacer(GlanceModifier.height(4.dp))
                        Text("Join a squad to get started", style = TextStyle(color = ColorProvider(muted), fontSize = 11.sp))
                    }
                }
                is WidgetState.NoMoments -> {
                    Column(modifier = GlanceModifier.fillMaxSize().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.squadName, style = TextStyle(color = ColorProvider(white), fontSize = 15.sp, fontWeight = FontWeight.Bold))
                        Spacer(GlanceModifier.height(4.dp))
                        Text("No moments yet today", style = TextStyle(color = ColorProvider(gray), fontSize = 11.sp))
                    }
                }
                is WidgetState.Success -> {
                    Box(modifier = GlanceModifier.fillMaxSize()) {
                        // While the image is still loading or has failed, Success shows its text
                        // on the plain dark background.
                        if (bitmap != null) {
                            Image(
                                provider = ImageProvider(bitmap),
                                contentDescription = null,
                                modifier = GlanceModifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                            // Drawn after the image so it stacks on top; at 72 percent alpha it
                            // dims the photo enough for white text to stay readable.
                            Box(GlanceModifier.fillMaxSize().background(dark.copy(alpha = 0.72f))) {}
                        }
                        Column(
                            modifier = GlanceModifier.fillMaxSize().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(
                                provider = ImageProvider(R.drawable.ic_lock),
                                contentDescription = "Protected Moment",
                                modifier = GlanceModifier.size(22.dp),
                                contentScale = ContentScale.Fit
                            )
                            Spacer(GlanceModifier.height(8.dp))
                            Text(state.username, style = TextStyle(color = ColorProvider(white), fontSize = 15.sp, fontWeight = FontWeight.Bold))
                            Spacer(GlanceModifier.height(2.dp))
                            Text("in ${state.squadName}", style = TextStyle(color = ColorProvider(muted), fontSize = 11.sp))
                            Spacer(GlanceModifier.height(10.dp))
                            Box(
                                modifier = GlanceModifier
                                    .background(pill)
                                    .cornerRadius(100.dp)
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("VIEW MOMENT", style = TextStyle(color = ColorProvider(white), fontSize = 9.sp, fontWeight = FontWeight.Bold))
                            }
                        }
                    }
                }
            }
        }
    }

    // Blurs by downscaling to 1/16 size (at least 16px) and scaling back up.
    private fun blurBitmap(src: Bitmap): Bitmap {
        return try {
            // A 300x200 bitmap gives 300/16 = 18 wide and 200/16 = 12, which is raised to 16, so
            // the small copy is 18x16.
            val w = (src.width / 16).coerceAtLeast(16)
            val h = (src.height / 16).coerceAtLeast(16)
            val small = Bitmap.createScaledBitmap(src, w, h, true)
            // Scaling back to the source size with filtering smears the few remaining pixels into
            // a blur.
            Bitmap.createScaledBitmap(small, src.width, src.height, true)
        } catch (e: Exception) {
            // On any scaling exception the unblurred source is returned, so callers still get an
            // image.
            src
        }
    }

    suspend fun getImageBitmap(context: Context, url: String): Bitmap? {
        Log.d("NowWidget", "getImageBitmap started for $url")
        return try {
            // A new loader is built on each call. Its components add video frame decoding and the
            // Base64Fetcher factories for String and Uri data.
            val result = ImageLoader.Builder(context)
                .components {
                    add(VideoFrameDecoder.Factory())
                    add(Base64Fetcher.StringFactory(), String::class.java)
                    add(Base64Fetcher.UriFactory(), Uri::class.java)
                }
                .build()
                .execute(
                    ImageRequest.Builder(context)
                        .data(url)
                        .size(300, 300)
                        .build()
                )
            // Non-success results and drawables that are not BitmapDrawable both yield null, and
            // then no blur is attempted.
            val bitmap = (result as? SuccessResult)?.drawable?.let { it as? BitmapDrawable }?.bitmap
            Log.d("NowWidget", "Coil finished. Bitmap: ${bitmap != null}")
            bitmap?.let { blurBitmap(it) }
        } catch (e: Exception) {
            Log.e("NowWidget", "Error fetching image", e)
            // Returning null makes the Success layout fall back to the dark background without a
            // photo.
            null
        }
    }

    /**
     * Each subtype matches one branch of the when in NowWidgetUI; a new state needs its own branch
     * there to show anything beyond the dark clickable box.
     */
    sealed class WidgetState {
        object Loading : WidgetState()
        object LoggedOut : WidgetState()
        object NoSquad : WidgetState()
        /**
         * Carries the squad name so the empty state can still say which squad was checked.
         */
        data class NoMoments(val squadName: String) : WidgetState()
        /**
         * The UI never reads imageUrl; the photo arrives through the separate bitmap state loaded
         * from the same URL.
         */
        data class Success(val imageUrl: String, val username: String, val squadName: String) : WidgetState()
    }
}
