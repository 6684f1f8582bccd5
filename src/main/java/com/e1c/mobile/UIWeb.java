/*
 * Wraps a WebView as a view driven by a native peer identified by nativeHandle. The native side
 * creates it through create, pushes property changes through doSync, and these are routed through
 * AnimationSet setters into the fields read by applyLayout and draw. applyLayout sizes the view at
 * the origin and translates it so posX/posY is its center. Touches enter through
 * dispatchTouchEvent and onInterceptTouchEvent; handleScrollMove decides when a drag scrolls the
 * web content. Until then, onTouchEvent forwards pointer data to UIView.NativeOnTouchEvent. The
 * pointer arrays, read buffer and stroke paint are static, so every instance shares them.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.e1c.mobile.anim.AnimationSet;

import mobile.shared.support.JsResultCallback;
import mobile.shared.support.UIWebChromeClient;
import mobile.shared.support.UIWebViewClient;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
public class UIWeb extends WebView implements IView {
	
	/**
	 * Every instance forces these params on itself; setLayoutParams compares by identity against
	 * this object and replaces any other params with it.
	 */
	public static final ViewGroup.LayoutParams MATCH_PARENT_LAYOUT_PARAMS = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
	/**
	 * Set to false for all instances the first time clipPath throws in draw; from then on
	 * updateCornerRadius ignores every change.
	 */
	public static boolean clipPathSupported = true;
	/**
	 * Scratch buffer reused by every loadFile call to copy the file in chunks of up to 10000
	 * chars.
	 */
	public static char[] readBuffer = new char[10000];
	
	/**
	 * Created by the first setBorderColor call that changes the color. Within this class only
	 * setBorderColor gives borderColor a nonzero alpha, so the paint exists before draw strokes a
	 * border.
	 */
	public static Paint strokePaint = null;
	public static RectF strokeRect = new RectF();
	
	/**
	 * Scratch arrays for the pointer ids and screen coordinates passed to NativeOnTouchEvent,
	 * sized for 10 pointers.
	 */
	public static int[] pointerIds = new int[10];
	public static float[] pointerXs = new float[10];
	public static float[] pointerYs = new float[10];
	
	/**
	 * Id of the pointer whose movement drives scroll detection, or -1 when no pointer is tracked.
	 */
	public int activePointerId = -1;
	/**
	 * Handle of the native peer; detachNative sets it to 0, which stops touch and focus
	 * forwarding.
	 */
	public long nativeHandle = 0;
	
	@SuppressWarnings("deprecation")
	public boolean loadStarted;
	
	@SuppressWarnings("deprecation")
	public boolean loadComplete;
	
	/**
	 * Kept apart from View.isEnabled. doSync sets it, and dispatchTouchEvent and
	 * isEnabledRecursive read it.
	 */
	public boolean enabled;
	
	public int backgroundColor;
	public int borderColor;
	public int borderWidth;
	
	/**
	 * Filled by setBounds. right and bottom serve as width and height in applyLayout, while left
	 * and top become the content scroll position.
	 */
	public float top;
	public float left;
	public float bottom;
	public float right;
	
	/**
	 * Center of the view in parent coordinates; applyLayout subtracts half the size from it to get
	 * the translation.
	 */
	public float posX;
	public float posY;
	
	public float cornerRadius;

	/**
	 * Cleared by dispatchTouchEvent before dispatching and set by onTouchEvent, so
	 * dispatchTouchEvent can tell whether onTouchEvent ran for the event.
	 */
	public boolean touchHandled;
	/**
	 * True once handleScrollMove decides the gesture scrolls the web content; while it holds,
	 * touches stop reaching the native side.
	 */
	public boolean scrolling;
	/**
	 * Set after onTouchEvent sends a synthetic cancel because the view moved. The rest of the
	 * gesture then skips WebView.onTouchEvent until the next ACTION_DOWN.
	 */
	public boolean touchCancelled;
	/**
	 * Set when scrolling starts, so onTouchEvent forwards one last event as ACTION_CANCEL and then
	 * clears the flag.
	 */
	public boolean scrollIntercepted;

	public float lastTouchX;
	public float lastTouchY;

	public boolean scrollEnabled = true;
	public boolean clipEnabled = true;

	/**
	 * Animation captured on detach, so onAttachedToWindow can put it back.
	 */
	public Animation savedAnimation;

	/**
	 * Screen position recorded at ACTION_DOWN. onTouchEvent compares it with the current position
	 * to detect that the view moved mid-gesture.
	 */
	public int[] screenLocation = new int[2];

	/**
	 * Minimum drag distance in pixels before handleScrollMove treats a move as a scroll.
	 */
	public int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

	/*
	 * Virtual machine callback methods
	 */
	
	@Keep
	@SuppressWarnings("deprecation")
	public static IView create( long nativeHandle ) {
		return new UIWeb( nativeHandle );
	}
	
	@Keep
	public static String getMimeTypeFromExtension( String ext ) {
		// Falls back to text/html when the extension has no mapping or is empty.
		MimeTypeMap singleton = MimeTypeMap.getSingleton();
		String mimeType = singleton.getMimeTypeFromExtension( ext );
		if( mimeType == null || mimeType.length() == 0 ) {
			mimeType = "text/html";
		}
		return mimeType;
	}

	@Keep
	@SuppressWarnings("deprecation")
	public void loadData( String encodedData, String baseURL ) {
		// The mime type comes from the base URL's extension; for example, a URL ending in
		// page.html gives "html", which maps to text/html.
		String mimeType = UIWeb.getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl( baseURL ) );
		loadStarted = true;
		loadComplete = false;
		// Scroll bars are switched off while the load is issued and switched on afterwards, so
		// they end up enabled after any loadData even though the constructor disables them.
		super.setVerticalScrollBarEnabled( false );
		super.setHorizontalScrollBarEnabled( false );
		super.loadDataWithBaseURL( baseURL, encodedData, mimeType, "utf-8", null );
		super.setVerticalScrollBarEnabled( true );
		super.setHorizontalScrollBarEnabled( true );
	}

	@Keep
	@SuppressWarnings("deprecation")
	public boolean loadFile( String filePath, String url ) {
		// Returns false if opening, reading or loading throws. On success the reader is closed and
		// then set to null, so the catch block closes it only when an error came before that
		// point.
		boolean result = false;
		FileReader fileReader = null;
		try {
			fileReader = new FileReader( filePath );
			StringBuilder builder = new StringBuilder();
			int readed;
			// read returns -1 at end of file; otherwise only the count actually read is appended.
			while( ( readed = fileReader.read( readBuffer ) ) != -1 ) {
				builder.append( readBuffer, 0, readed );
			}
			fileReader.close();
			fileReader = null;
			loadData( builder.toString(), url );
			result = true;
		} catch( Exception exception ) {
			if( fileReader != null ) {
				try {
					fileReader.close();
				} catch( IOException ioe ) {
				}
			}
		}
		return result;
	}

	@Keep
	@SuppressWarnings("deprecation")
	public void loadHTMLString( String string ) {
		loadStarted = true;
		loadComplete = false;
		super.setVerticalScrollBarEnabled( false );
		super.setHorizontalScrollBarEnabled( false );
		// Unlike loadData, the mime type is fixed to text/html, and neither a base URL nor an
		// encoding is given.
		super.loadDataWithBaseURL( null, string, "text/html", null, null );
		super.setVerticalScrollBarEnabled( true );
		super.setHorizontalScrollBarEnabled( true );
	}

	@Keep
	public void setUserAgent( String userAgent ) {
		getSettings().setUserAgentString( userAgent );
	}
	
	@Keep
	public String getUserAgent() {
		return getSettings().getUserAgentString();
	}

	@Override
	@Keep
	@SuppressWarnings("deprecation")
	public void loadUrl( String url ) {
		// Marks a new load the same way as the data loaders before delegating.
		loadStarted = true;
		loadComplete = false;
		super.loadUrl( url );
	}
	
	@Keep
	public void setSupportZoom( boolean supportZoom ) {
		getSettings().setSupportZoom( supportZoom );
	}

	@Keep
	@SuppressWarnings("deprecation")
	public boolean resetFocus() {
		// Hides the keyboard only when the input method is active for this view. It returns true
		// only if the view also held focus and that focus was cleared.
		InputMethodManager imm = ( InputMethodManager )getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
		if( imm != null && imm.isActive( this ) ) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0 );
			if(hasFocus()) {
				// Take focus away from webView
				App.clearFocus(this);
				return true;
			}
		}
		return false;
	}

	@Keep
	@SuppressWarnings("deprecation")
	public void runJSScript(String script, boolean isCallback) {
		try {
			// With isCallback, a JsResultCallback receives the script result; otherwise the result
			// is dropped. If evaluation throws, the native side is sent "false" so it still gets
			// an answer.
			evaluateJavascript(script, (!isCallback) ? null : new JsResultCallback(this));
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			NativeOnJSResult(this.nativeHandle, "false");
		}
	}

	@Keep
	@SuppressWarnings({"deprecation"})
	public void setBarMode(boolean isBarMode) {}
	
	@Keep
	public void setStorageEnabled( boolean enabled ) {
		getSettings().setDomStorageEnabled( enabled );
		try {
			// setAppCacheEnabled is looked up by reflection. If the method is absent or the call
			// fails, the error is ignored and only DOM storage changes.
			Method setter = WebSettings.class.getMethod( "setAppCacheEnabled", Boolean.TYPE );
			setter.invoke( getSettings(), Boolean.valueOf(enabled) );
		} catch( Throwable exception ) {
		}
	}

	/*
	 * Native callback methods
	 */
	
	public static native void NativeOnLoadComplete( long nativeHandle, String url );
	public static native void NativeOnLoadStarting( long nativeHandle, String url );
	public static native void NativeOnFocusChanged( long nativeHandle, boolean focused );
	public static native void NativeOnJSResult(long nativeHandle, String result);
	
	/*
	 * Clients methods
	 */
	
	public UIWeb( long nativeHandle ) {
		// Built on App.sActivity rather than a passed Context.
		super( App.sActivity );
		this.nativeHandle = nativeHandle;
	    setPadding( 0, 0, 0, 0 );
	    // setBackgroundColor and updateCornerRadius cast getBackground() to GradientDrawable, so
	    // another background type would make them throw ClassCastException.
	    GradientDrawable drawable = new GradientDrawable();
	    drawable.setShape( GradientDrawable.RECTANGLE );
	    drawable.setColor( 0x00000000 );
	    setBackgroundDrawable( drawable );
	    setEnabled( true );
	    setClipChildren( false );
	    setClipToPadding( false );
	    setVerticalScrollBarEnabled( false );
	    setHorizontalScrollBarEnabled( false );
	    setVisibility( View.VISIBLE );
	    setOverScrollMode( View.OVER_SCROLL_ALWAYS );
	    WebSettings webSettings = getSettings();
	    webSettings.setJavaScriptEnabled( true );
	    webSettings.setBuiltInZoomControls( true );
		webSettings.setDisplayZoomControls( false );
	    webSettings.setUseWideViewPort( true );
	    webSettings.setSupportZoom( true );
	    // A scale of 0 leaves the initial zoom to the WebView default, which works together with
	    // the wide viewport set above.
	    setInitialScale( 0 );
		setWebViewClient( new UIWebViewClient( this ) );
		setWebChromeClient( new UIWebChromeClient( this ) );
	}

	@Override
	public void removeFromParent() {
		ViewParent parent = getParent();
		if( parent != null ) {
			( ( ViewGroup )parent ).removeView( this );
		}
	}

	@Override
	@SuppressLint({ "ClickableViewAccessibility", "Recycle" })
	@SuppressWarnings("deprecation")
	public boolean onTouchEvent( MotionEvent event ) {
		final int pointerCount = event.getPointerCount();
		int action = event.getActionMasked();
		final int index = event.getActionIndex();
		// These offsets turn view-local coordinates into screen coordinates above the status bar.
		// Example: rawY 300, y 100 and a status bar of 24 give offsetY 176, so a pointer at local
		// y 100 is sent as 276.
		final float offsetX = event.getRawX() - event.getX();
		final float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
		// Lets dispatchTouchEvent know this method already handled the event.
		touchHandled = true;
		switch( action ) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				activePointerId = event.getPointerId( 0 );
				touchCancelled = false;
				getLocationOnScreen( screenLocation );
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Scroll state is cleared only if a scroll was in progress.
				if(scrolling) {
					resetTouchState();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				handleScrollMove(event);
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp(event);
				break;
		}
		if(nativeHandle != 0) {
			// Touches go to the native side unless the web view owns a scroll. When
			// scrollIntercepted is set, this event is forwarded one last time as ACTION_CANCEL so
			// the native gesture ends.
			if(!scrolling || !scrollEnabled || scrollIntercepted) {
				for( int counter = 0; counter < pointerCount; counter++ ) {
					pointerIds[ counter ] = event.getPointerId( counter );
					pointerXs[ counter ] = offsetX + event.getX( counter );
					pointerYs[ counter ] = offsetY + event.getY( counter );
				}
				if(scrollIntercepted) {
					scrollIntercepted = false;
					action = MotionEvent.ACTION_CANCEL;
				}
				// index is the action index, so pointerIds[index] is the id of the pointer that
				// changed.
				UIView.NativeOnTouchEvent( nativeHandle, action, event.getEventTime(), pointerIds[ index ], pointerCount, pointerIds, pointerXs, pointerYs, true );
			}
		}
		// The event reaches WebView only until a synthetic cancel was sent. Its result is returned
		// only when the view is still where it was at ACTION_DOWN.
		if(!touchCancelled) {
			int[] location = new int[2];
			getLocationOnScreen( location );
			try {
				if( screenLocation[0] == location[0] && screenLocation[1] == location[1] ) {
					return super.onTouchEvent( event );
				} else {
					// The view moved on screen since the touch began, so cancel the web view's gesture
					resetTouchState();
					event = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0 );
					touchCancelled = true;
					super.onTouchEvent( event );
					event.recycle();
				}
			} catch( Throwable e ) {
			}
		}
		// False is returned after a cancel or when WebView never saw the event.
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
		boolean result = super.onKeyPreIme(keyCode, keyEvent);
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
			// The non-short-circuit | makes resetFocus run even when WebView already handled the
			// back key.
			return result | resetFocus();
		}
		return result;
	}
	
	@Override
	public void traceViews( int step ) {
		StringBuilder builder = new StringBuilder();
		for( int counter = 0; counter < step; counter++ ) {
			builder.append( '|' );
		}
		builder.append( step ).append( ": " ).append( this ).toString();
	}

	/*
	 * IView callback methods
	 */

	@Override
	public long getNativeView() {
		return nativeHandle;
	}

	@Override
	public void detachNative() {
		// The handle is zeroed before removal, so focus and touch events raised during or after
		// removal are not forwarded.
		nativeHandle = 0;
		removeFromParent();
	}

	@Override
	public void doSyncChildren( IView[] children ) {
	}

	@Override
	@SuppressLint("NewApi")
	public void doSync( boolean syncEnabled, boolean enabled, boolean syncVisible, boolean visible,
												boolean syncBorderData, int borderColor, int borderWidth,
												boolean syncCornerRadiusData, float cornerRadius,
												boolean syncBackgroundColor, int backgroundColor,
												boolean syncBounds, float boundsLeft, float boundsTop, float boundsRight, float boundsBottom,
												boolean syncPosition, float posX, float posY,
												boolean syncRotation, float rotation,
												boolean syncScale, float scaleX, float scaleY,
												boolean syncAlpha, float alpha,
												boolean syncAnimations,
												boolean syncTransforms,
												float mapRegionLatitude, float mapRegionLongitude,
												float mapRegionSpanSouth, float mapRegionSpanEast,
												boolean syncMapFollowLocation,
												Object mapData,
												int[] transforms,
												boolean syncBarMode,
												int attachedViewEdge,
												int verticalOffset,
												int horizontalOffset,
												int automaticCorrection,
												int keyboardAppearance,
												boolean keyboardSyncAnimations,
												int keyboardAnimationCurve,
												int keyboardAnimationDuration,
												int animationCurve,
												int animationDuration,
												boolean syncScrollEnabled,
												int scrollMode,
												boolean syncClipEnabled,
												boolean clipEnabled,
												boolean syncEffect,
												float effectRadiusBru,
												int effectColorBru,
												boolean syncBorderColorEnabled,
												boolean syncBackgroundColorEnabled
	) {
		// Each group of values is applied only when its sync flag is set.
		if(syncEnabled) {
			this.enabled = enabled;
		}
		if(syncVisible) {
			setVisible( visible );
		}
		if(syncClipEnabled) {
			this.clipEnabled = clipEnabled;
			invalidate();
		}
		if( syncBorderData ) {
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor( this, borderColor );
		}
		if(syncCornerRadiusData) {
			updateCornerRadius(cornerRadius);
		}
		if( syncBackgroundColor ) {
			AnimationSet.setBackgroundColor( this, backgroundColor );
		}
		if( syncBounds ) {
			AnimationSet.setBounds( this, boundsLeft, boundsTop, boundsRight, boundsBottom );
		}
		if( syncPosition ) {
			AnimationSet.setPosition( this, posX, posY );
		}
		if( syncRotation ) {
			AnimationSet.setRotation( this, rotation );
		}
		if( syncScale ) {
			AnimationSet.setScale( this, scaleX, scaleY);
		}
		if( syncAlpha ) {
			AnimationSet.setAlpha( this, alpha );
		}
		// An animation attached by the AnimationSet setters is started if it has not started yet,
		// or cleared once it is idle. Any started animation is assumed to be an AnimationSet.
		Animation animation = getAnimation();
		if( animation != null ) {
			if( !animation.hasStarted() ) {
				startAnimation( animation );
			} else if( ( ( AnimationSet )animation ).isIdle() ) {
				clearAnimation();
			}
		}
	}

	@Override
	public void getPosition( PointF point ) {
		point.x = posX;
		point.y = posY;
	}

	@Override
	public void getPivot( PointF point ) {
		point.x = posX;
		point.y = posY;
	}

	@Override
	public void getBounds( RectF rectF ) {
		rectF.left = left;
		rectF.top = top;
		rectF.right = right;
		rectF.bottom = bottom;
	}

	@Override
	public int getBorderColor() {
		return borderColor;
	}

	@Override
	public int getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public void applyLayout() {
		// The view is laid out at the origin with size right×bottom, then translated so posX/posY
		// is its center. Example: size 200×100 at position (150, 80) gives a translation of (50,
		// 30).
		int width = Math.round( right );
		int height = Math.round( bottom );
		layout( 0, 0, width, height );
		float translationX = this.posX - right / 2;
		float translationY = this.posY - bottom / 2;
		setTranslationX(translationX);
		setTranslationY(translationY);
	}

	@Override
	public void setPosition( float posX, float posY ) {
		// Layout is requested only when the position actually changes.
		if( this.posX != posX || this.posY != posY ) {
			this.posX = posX;
			this.posY = posY;
			setLayoutParams( MATCH_PARENT_LAYOUT_PARAMS );
			requestLayout();
		}
	}

	@Override
	public void setLayoutParams( android.view.ViewGroup.LayoutParams params ) {
		// The argument is ignored. The view always ends up with MATCH_PARENT_LAYOUT_PARAMS, and
		// the call is skipped when they are already set.
		if( getLayoutParams() != MATCH_PARENT_LAYOUT_PARAMS ) {
			super.setLayoutParams( MATCH_PARENT_LAYOUT_PARAMS );
		}
	}

	@Override
	public void draw( Canvas canvas ) {
		// The clip is inset by half the border width and shifted by the scroll offset, because the
		// canvas is in content coordinates. Example: width 200, border 4 and scrollX 30 give a
		// clip from x 32 to 228.
		boolean updateBorderClip = clipEnabled;
		int saveCount = 0;
		if( updateBorderClip ) {
			int scrollX = getScrollX();
			int scrollY = getScrollY();
			float half = borderWidth / 2f;
			// The canvas is saved only when a visible border will be drawn, so the restore before
			// stroking can remove the clip.
			boolean isClipCanvas = borderWidth > 0 && Color.alpha( borderColor ) != 0;
			if( isClipCanvas ) {
				saveCount = canvas.save();
			}
			if( cornerRadius > 0 ) {
				float clipLeft = half + scrollX;
				float clipTop = half + scrollY;
				float clipRight = -half + getWidth() + scrollX;
				float clipBottom = -half + getHeight() + scrollY;
				try {
					Path path = Utils.createRoundRectPath( clipLeft, clipTop, clipRight, clipBottom, cornerRadius );
					canvas.clipPath( path );
				} catch( UnsupportedOperationException ex ) {
					// The radius is reset to 0 before the flag is cleared, because
					// updateCornerRadius ignores changes once the flag is false. A rectangle clip
					// is used instead.
					updateCornerRadius( 0 );
					clipPathSupported = false;
					canvas.clipRect( half + scrollX, half + scrollY, getWidth() - half + scrollX, getHeight() - half + scrollY );
				}
			} else {
				canvas.clipRect( half + scrollX, half + scrollY, getWidth() - half + scrollX, getHeight() - half + scrollY );
			}
		}
		super.draw( canvas );
		// The border is drawn after the content and outside the clip. The stroke is centered on a
		// rectangle inset by half its width, so the whole stroke stays inside the view.
		boolean updateBorderDraw = borderWidth > 0 && Color.alpha( borderColor ) != 0;
		if( updateBorderDraw ) {
			// saveCount is valid only when clipping was on, since save ran only in that branch.
			if( clipEnabled ) {
				canvas.restoreToCount( saveCount );
			}
			strokePaint.setStrokeWidth( borderWidth );
			strokePaint.setColor( borderColor );
			int scrollX = getScrollX();
			int scrollY = getScrollY();
			float half = ( borderWidth ) / 2f;
			strokeRect.set( half + scrollX, half + scrollY, scrollX + getWidth() - half, scrollY + getHeight() - half );
			if( cornerRadius > 0 ) {
				canvas.drawRoundRect( strokeRect, cornerRadius, cornerRadius, strokePaint );
			} else {
				canvas.drawRect( strokeRect, strokePaint );
			}
		}
	}
	
    /*
     * Gesture methods
     */

	@Override
	public boolean onInterceptTouchEvent( MotionEvent event ) {
		// The scrolling state is read before this event is handled, so an ACTION_UP that ends a
		// scroll is still intercepted.
		boolean scrolled = scrolling;
		int action = event.getActionMasked();
		// Once scrolling, moves skip scroll detection and go straight to WebView.
		if( action == MotionEvent.ACTION_MOVE && scrolled ) {
			return super.onInterceptTouchEvent( event );
		}
		switch( action ) {
			case MotionEvent.ACTION_DOWN: {
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				activePointerId = event.getPointerId( 0 );
				scrolling = false;
				touchCancelled = false;
				getLocationOnScreen( screenLocation );
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				resetTouchState();
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE: {
				handleScrollMove(event);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				handlePointerUp( event );
				break;
			}
		}
		// Intercepts when WebView itself would, or when an ACTION_UP ends a gesture that was
		// scrolling on entry.
		return ( !super.onInterceptTouchEvent( event ) && ( !scrolled || action != MotionEvent.ACTION_UP ) ) ? false : true;
	}
	
	public void resetTouchState() {
		scrolling = false;
		activePointerId = -1;
	}
	
	/**
	 * Does nothing once scrolling is disabled. Detection runs only while a pointer is tracked and
	 * no scroll has begun.
	 */
	public void handleScrollMove(MotionEvent event) {
		if(!scrollEnabled)
			return;
		float x, y;
		if(activePointerId != -1 && !scrolling) {
			// The name holds a pointer index, the position of the tracked pointer within this
			// event.
			int pointerId = event.findPointerIndex( activePointerId );
			x = event.getX( pointerId );
			y = event.getY( pointerId );
			int maxHScroll = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
			int maxVScroll = computeVerticalScrollRange() - computeVerticalScrollExtent();
			// Start scrolling only when the move exceeds the touch slop in a direction that can still scroll
			if( maxVScroll > 0 ) {
				int offset = computeVerticalScrollOffset();
				int diffY = ( int )( y - lastTouchY );
				if( diffY != 0 ) {
					// A drag starts a scroll only if the content can still move that way and the
					// drag exceeds touchSlop. Otherwise the start point follows the finger, so
					// distance counts from where the content stopped. Example: at offset 0 a
					// downward drag just moves lastTouchY, while an upward drag of 20 with a slop
					// of 16 starts scrolling.
					if( ( diffY > 0 && offset > 0 ) || ( diffY < 0 && offset < ( maxVScroll - 1 ) ) ) {
						if( Math.abs( diffY ) > touchSlop ) {
							scrollIntercepted = true;
							scrolling = true;
						}
					} else {
						lastTouchY = y;
					}
				}
			}
			if( maxHScroll > 0 ) {
				int offset = computeHorizontalScrollOffset();
				int diffX = ( int )( x - lastTouchX );
				if( diffX != 0 ) {
					if( ( diffX > 0 && offset > 0 ) || ( diffX < 0 && offset < ( maxHScroll - 1 ) ) ) {
						if( Math.abs( diffX ) > touchSlop ) {
							scrollIntercepted = true;
							scrolling = true;
						}
					} else {
						lastTouchX = x;
					}
				}
			}
		}
		// While scrolling, each move asks the parent not to intercept, so the rest of the gesture
		// stays with this view.
		if( scrolling ) {
			ViewParent parent = getParent();
			if( parent != null ) {
				parent.requestDisallowInterceptTouchEvent( true );
			}
		}
	}
	
	public void handlePointerUp(MotionEvent event) {
		// When the tracked pointer lifts, tracking moves to the other of the first two pointers.
		// The last position is reset to that pointer so the next difference does not jump.
		final int pointerIndex = ( event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = event.getPointerId( pointerIndex );
		if( pointerId == activePointerId ) {
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			lastTouchX = event.getX( newPointerIndex );
			lastTouchY = event.getY( newPointerIndex );
			activePointerId = event.getPointerId( newPointerIndex );
		}
	}
	
	/*
	 * UIView callback methods
	 */
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restores the animation saved on detach.
		if( savedAnimation != null ) {
			setAnimation( savedAnimation );
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		// The running animation is saved and then cancelled before detaching.
		Animation animation = getAnimation();
		savedAnimation = animation;
		if( animation != null ) {
			animation.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect ) {
		super.onFocusChanged( gainFocus, direction, previouslyFocusedRect );
		// Focus changes reach the native side only while a handle is attached.
		if( nativeHandle != 0 ) {
			NativeOnFocusChanged( nativeHandle, gainFocus );
		}
	}
	
	public void updateCornerRadius( float cornerRadius ) {
		// Ignored once clip paths are unsupported or when the radius is unchanged; the background
		// corners are rounded to match the clip.
		if( clipPathSupported && this.cornerRadius != cornerRadius ) {
			this.cornerRadius = cornerRadius;
			( ( GradientDrawable )getBackground() ).setCornerRadius( cornerRadius );
		}
	}
	
	@Override
	public boolean isEnabledRecursive() {
		// Requires this view to be enabled, visible and at least 10% opaque, and its parent to
		// report itself enabled the same way. It returns false when the parent is not an IView.
		if( enabled && getVisibility() == View.VISIBLE && getAlpha() >= 0.1f ) {
			ViewParent parent = getParent();
			if( parent instanceof IView ) {
				IView view = ( IView )parent;
				return view.isEnabledRecursive();
			}
		}
		return false;
	}
	
	@Override
	@SuppressLint({ "Recycle", "ClickableViewAccessibility" })
	@SuppressWarnings("deprecation")
	public boolean dispatchTouchEvent( MotionEvent event ) {
		// Disabled or invisible views drop every event. A copy is taken before dispatch; if
		// onTouchEvent was not reached while a scroll is active, the copy is fed to it directly
		// for up and move events, then recycled.
		if( enabled && getVisibility() == View.VISIBLE ) {
			MotionEvent cloneEvent = MotionEvent.obtain( event );
			int action = event.getActionMasked();
			touchHandled = false;
			boolean result = super.dispatchTouchEvent( event );
			if( !touchHandled && this.scrolling && this.scrollEnabled
					&& ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE ) ) {
				result = onTouchEvent( cloneEvent );
			}
			cloneEvent.recycle();
			return result;
		}
		return false;
	}

	@Override
	public void setBackgroundColor( int backgroundColor ) {
		GradientDrawable gradientDrawable = ( GradientDrawable )getBackground();
		this.backgroundColor = backgroundColor;
		gradientDrawable.setColor( backgroundColor );
	}

	@Override
	public void setBorderColor( int borderColor ) {
		// Redraws only when the color actually changes.
		if( this.borderColor != borderColor ) {
			if( strokePaint == null ) {
				strokePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
				strokePaint.setStyle( Paint.Style.STROKE );
			}
			this.borderColor = borderColor;
			invalidate();
		}
	}

	@Override
	public void setBounds( float left, float top, float right, float bottom ) {
		// A size change triggers relayout. left and top are always applied as the content scroll
		// position, rounded; for example, left 12.6 scrolls to x 13.
		if( this.right != right || this.bottom != bottom ) {
			this.right = right;
			this.bottom = bottom;
			setLayoutParams( MATCH_PARENT_LAYOUT_PARAMS );
			requestLayout();
		}
		this.left = left;
		int x = Math.round( left );
		this.top = top;
		int y = Math.round( top );
		scrollTo( x, y );
	}

	@Override
	public void setVisible( boolean visible ) {
		// Hidden views become INVISIBLE, so they keep their layout space.
		setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
	}

}
