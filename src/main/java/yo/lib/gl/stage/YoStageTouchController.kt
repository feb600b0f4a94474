/*
 * Turns raw touch events from the GL surface view into landscape gestures: a one-finger drag that
 * is mostly sideways or upward shifts the displayed time, a downward drag reports vertical swipe
 * progress, multi-finger scrolling pans the landscape, pinching zooms it, and presses become
 * single or double touch signals. Events reach the listener that mainStart registers, which feeds
 * both Android gesture detectors and then routes by action. Classification state lives in
 * main-side fields, while anything that touches the stage, the landscape view or the signals is
 * queued to the GL thread through stage.threadController, with GlPart mirroring the drag state
 * there. When a pan or zoom ends, the current view transform is saved into the landscape info for
 * the current orientation.
 */
package yo.lib.gl.stage

import android.annotation.SuppressLint
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration

import app.core.Logger
import app.texture.TouchEvent
import rs.lib.ScreenMetrics
import rs.lib.gl.util.DobUtil
import rs.lib.pixi.InteractionManagerImpl
import rs.lib.pixi.PixiRendererImpl
import rs.lib.ui.InertiaScrollHelper

import kotlin.math.sqrt

import rs.lib.mp.ErrorReporter
import rs.lib.mp.ExceptionUtil
import rs.lib.mp.Mp
import rs.lib.mp.Debug
import rs.lib.mp.Platform
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.geom.Point
import rs.lib.mp.pixi.Stage
import rs.lib.mp.stage.ClassicStage
import rs.lib.mp.time.Timer

import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeTransform

class YoStageTouchController(
    internal val yostage: YoStage,
) {
    /**
     * Set once mainStart has run; mainDispose checks it so it never touches the lateinit helpers
     * and timer before they exist.
     */
    private var isMainStarted = false
    /**
     * Set by dispose before the disposal request is handed on, so touch events and a mainStart
     * that has not yet run return early.
     */
    private var isDisposed = false

    /**
     * Created in mainStart; after a horizontal release, its steps go through onHorizontalStep just
     * as finger movement does.
     */
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    /**
     * Restarted on every ACTION_DOWN with the platform double-tap timeout; a second press while it
     * still runs is a double touch, and its tick may report a single detouch.
     */
    private lateinit var detouchTimer: Timer

    val glView: YoGLSurfaceView

    /**
     * These casts throw ClassCastException unless the stage renderer is a PixiRendererImpl whose
     * surface view is a YoGLSurfaceView.
     */
    init {
        val renderer = stage.renderer as PixiRendererImpl
        glView = renderer.surfaceView as YoGLSurfaceView
    }

    /**
     * True while the landscape is being panned.
     */
    private var isPanning = false

    /**
     * True while the user pans and/or zooms the landscape.
     */
    var isLandscapeTransforming = false
        private set

    /**
     * Cleared on every ACTION_DOWN and set when that press hits a display object outside yostage;
     * while set, the cancel, pointer-up, up and move handlers return early and horizontal steps
     * are dropped.
     */
    internal var isStageMissed = false

    /**
     * Touch point of the current one-finger drag, null when not pressed.
     */
    internal var mainDragTouchPoint: Point? = null

    /**
     * Tells if vertical scroll was started.
     */
    internal var mainIsVerticalDragged = false

    /**
     * Set once a one-finger drag passes the touch slop horizontally; cleared on release, cancel or
     * cancelDrag.
     */
    internal var isHorizontalDragged = false

    /**
     * Id of the pointer that drives the drag.
     */
    private var activePointerId: Int = 0

    /**
     * Written only by the GL-thread hit test on each press; while non-null, the GL runnables for
     * swipes and double touch return without dispatching.
     */
    internal var touchedDob: DisplayObject? = null

    /**
     * True from ACTION_DOWN until release or cancelDrag; a detouch tick while pressed reports
     * nothing.
     */
    private var isPressed = false
    private var isOneFingerDragging = false
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private lateinit var simpleGestureDetector: GestureDetector
    /**
     * True from a second press inside the timer window until the following release; moves are
     * ignored meanwhile.
     */
    private var isDoubleTouch = false
    /**
     * Makes the next detouch tick be swallowed once, then is cleared by that tick.
     */
    private var isTooManyTouches = false
    private var isZooming = false

    /**
     * All eight signals are dispatched from runnables queued through stage.threadController; the
     * swipe signals carry null, the touch signals a new Event.
     */
    @JvmField
    var onHorizontalSwipeStart = Signal<Any>()
    @JvmField
    var onHorizontalSwipeEnd = Signal<Any>()
    @JvmField
    var onVerticalSwipeStart = Signal<Any>()
    @JvmField
    var onVerticalSwipeProgress = Signal<TouchEvent>()
    @JvmField
    var onVerticalSwipeEnd = Signal<Any>()
    @JvmField
    var onLandscapeTransformingChange = Signal<Any>()
    @JvmField
    var onSingleDetouch = Signal<Event>()
    @JvmField
    var onDoubleTouch = Signal<Event>()

    /**
     * Written only from runnables queued to the GL thread, and read by the GL-thread getters
     * below.
     */
    internal val glReflection = GlPart()

    /**
     * Drag state as seen on the GL thread.
     */
    internal class GlPart {
        var dragTouchPoint: Point? = null
        var verticalDragged = false
    }

    fun start() {
        // onMainThreadTouch is registered only by mainStart, so no gesture is handled until that
        // has run.
        Mp.getInstance().require { mainStart() }
    }

    fun stop() {
        Mp.getInstance().require { mainStop() }
    }

    fun dispose() {
        isDisposed = true
        // mainDispose returns early when mainStart never ran, since then there is nothing to
        // unregister.
        Mp.getInstance().requireRemote { mainDispose() }
    }

    internal val stage: Stage
        get() = checkNotNull(yostage.stage)

    /**
     * Resets only the main-thread drag state; glReflection is left unchanged.
     */
    internal fun cancelDrag() {
        mainDragTouchPoint = null
        isPressed = false
        mainIsVerticalDragged = false
        isHorizontalDragged = false
    }

    /**
     * Must be called on the GL thread.
     */
    val dragTouchPoint: Point?
        get() {
            stage.threadController.requireGlThread()
            return glReflection.dragTouchPoint
        }

    val isVerticalDragged: Boolean
        get() {
            stage.threadController.requireGlThread()
            return glReflection.verticalDragged
        }

    private val onMainThreadTouch = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (isDisposed) return
            // The cast assumes glView.onTouch delivers only TouchEvent values.
            val e = (value as TouchEvent).event
            var action = -1
            // If reading the action throws, the event is reported and action stays -1, which
            // matches no branch below; the detectors still receive the event.
            try {
                action = e.action
            } catch (t: IllegalArgumentException) {
                ErrorReporter.setCustomKey("e", e.toString())
                ErrorReporter.logException(t)
            }
            // Both detectors see each event before the action switch, so scroll and scale
            // callbacks can set panning or zooming before onActionMove handles the same event.
            scaleGestureDetector.onTouchEvent(e)
            simpleGestureDetector.onTouchEvent(e)
            when (action) {
                MotionEvent.ACTION_CANCEL -> onActionCancel(e)
                MotionEvent.ACTION_POINTER_DOWN -> onActionPointerDown(e)
                MotionEvent.ACTION_POINTER_UP -> onActionPointerUp(e)
                MotionEvent.ACTION_DOWN -> onActionDown(e)
                MotionEvent.ACTION_UP -> onActionUp(e)
                MotionEvent.ACTION_MOVE -> onActionMove(e)
            }
        }
    }

    private val onInertiaScrollStep = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val e = value as InertiaScrollHelper.InertiaEvent
            // Inertia steps take the same path as finger movement, so time keeps advancing after a
            // horizontal release until the helper stops, for example on the next press.
            onHorizontalStep(e.dx)
        }
    }

    private val gestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // A second finger turns any scroll into a pan; with one finger isPanning stays false
            // and false is returned, leaving the drag to onActionMove.
            if (e2.pointerCount > 1 && !isPanning) {
                setPanning(true)
            }

            if (!isPanning) {
                return false
            }

            // Once a one-finger drag is classified, no pan step is queued even though panning may
            // already be flagged.
            if (mainIsVerticalDragged || isHorizontalDragged) {
                return false
            }

            // An unclassified one-finger drag is dropped so it cannot become a time shift while
            // panning.
            if (mainDragTouchPoint != null) {
                cancelDrag()
            }

            if (!isPanning) {
                setPanning(true)
            }

            // GestureDetector reports distance as previous minus current position, so the values
            // are negated to move the view with the fingers.
            stage.threadController.queueEvent(object : RsRunnable {
                override fun run() {
                    glPan(-distanceX, -distanceY)
                }
            })
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
    }


    internal fun setPanning(b: Boolean) {
        // Repeated calls with the same value are ignored, so updateLandscapeTransforming runs only
        // when a flag actually changes; setZooming follows the same rule.
        if (isPanning == b) {
            return
        }

        isPanning = b
        updateLandscapeTransforming()
    }

    internal fun setZooming(b: Boolean) {
        if (isZooming == b) {
            return
        }

        isZooming = b
        updateLandscapeTransforming()
    }

    /**
     * Shifts time by 5 hours per [ScreenMetrics.width] of horizontal drag.
     */
    private fun stepTime(dx: Float) {
        val momentController = yostage.stageModel.momentModel.momentController
        // 5 * 60 * 60 * 1000 is 18,000,000 ms; a drag of half the screen width gives 0.5 *
        // 18,000,000 = 9,000,000 ms, two and a half hours forward, and a negative dx moves time
        // back.
        val timeDeltaMs = (5 * 60 * 60 * 1000 * (dx / ScreenMetrics.width)).toLong()
        momentController.setInstantLocalTimeMs(momentController.moment.getLocalTimeMs() + timeDeltaMs)
    }

    /**
     * Must be run on the GL thread.
     */
    internal fun glPan(dx: Float, dy: Float) {
        val landscape: Landscape = yostage.landscape
        val view = landscape.view
        // Until the view has a default transform, pan requests are dropped; glZoom checks the
        // same.
        if (view.defaultTransform == null) return
        view.shiftPan(dx, dy)
    }

    /**
     * @param scale - pass 1 for no scale, > 1 up, < 1 down
     * Must be run on gl thread.
     */
    internal fun glZoom(scale: Float, focusDx: Float, focusDy: Float) {
        val landscape: Landscape = yostage.landscape
        val view = landscape.view
        if (view.defaultTransform == null) return
        // The new zoom is relative to the current one: a step of 1.1 at zoom 2 gives 2.2 around
        // the focus point.
        view.setZoom(view.zoom * scale, focusDx, focusDy)
    }

    private fun onOneFingerMove(event: MotionEvent, x: Float, y: Float) {
        val touchPoint = mainDragTouchPoint
        var isHorizontalDragStart = false
        var isVerticalDragStart = false
        if (touchPoint != null && !isHorizontalDragged && !mainIsVerticalDragged) {
            val dx = x - touchPoint.x
            val dy = y - touchPoint.y
            // Classification waits until the finger is farther than ScreenMetrics.touchSlop from
            // the press point, measured as straight-line distance.
            if (sqrt((dx * dx).toDouble() + (dy.toDouble() * dy.toDouble())) > ScreenMetrics.touchSlop) {
                // A drag wider than tall, or one that moves up (dy < 0), becomes horizontal; only
                // a mostly downward drag is vertical. For example dx = 5, dy = -30 is horizontal
                // and dx = 5, dy = 30 is vertical.
                if (Math.abs(dx) > Math.abs(dy) || dy < 0) {
                    isHorizontalDragged = true
                    isHorizontalDragStart = true
                } else {
                    mainIsVerticalDragged = true
                    isVerticalDragStart = true
                }
            }
            if (isHorizontalDragged || mainIsVerticalDragged) {
                // Once classified, the press stops being a tap candidate, and the next press is
                // counted as too many touches.
                detouchTimer.stop()
            }
        }

        if (isHorizontalDragged) {
            val touchPoint2 = checkNotNull(touchPoint)
            // The touch point's x advances on each move, so dx is the step since the previous
            // move, not since the press; y keeps its press value.
            val dx = x - touchPoint2.x
            touchPoint2.x = x
            onHorizontalStep(dx)
            inertiaScrollHelper.onTouchMove(event)
        }
        // The main-thread fields can change before the queued runnable runs, so this move's values
        // are captured here.
        val verticalDragged = mainIsVerticalDragged
        val horizontalSwipeStart = isHorizontalDragStart
        val verticalSwipeStart = isVerticalDragStart
        val rsMotionEvent = TouchEvent(event, System.currentTimeMillis())
        stage.threadController.queueEvent(object : RsRunnable {
            override fun run() {
                // Signals are suppressed when the press hit a display object or when the GL side
                // holds no drag point, as after a missed stage.
                if (touchedDob != null) {
                    return
                }
                if (glReflection.dragTouchPoint == null) {
                    return
                }
                if (horizontalSwipeStart) {
                    onHorizontalSwipeStart.dispatch(null)
                }
                if (verticalSwipeStart) {
                    onVerticalSwipeStart.dispatch(null)
                }
                glReflection.verticalDragged = verticalDragged
                if (verticalDragged) {
                    onVerticalSwipeProgress.dispatch(rsMotionEvent)
                }
            }
        })
    }

    private fun glOnHorizontalStep(dx: Float) {
        // ClassicStage.LOOK_LEFT_HIDDEN reverses the direction of the time shift.
        stepTime(if (ClassicStage.LOOK_LEFT_HIDDEN) -dx else dx)
        stage.threadController.renderRequester.requestRender()
    }

    private fun onHorizontalStep(dx: Float) {
        stage.threadController.queueEvent(object : RsRunnable {
            override fun run() {
                // isStageMissed is read when the runnable runs, not when it was queued.
                if (isStageMissed) {
                    return
                }
                glOnHorizontalStep(dx)
            }
        })
    }

    private fun handleDoubleTouch() {
        if (isStageMissed) return
        stage.threadController.queueEvent(object : RsRunnable {
            override fun run() {
                if (touchedDob != null) return

                val e = Event()
                onDoubleTouch.dispatch(e)
                // A listener of onDoubleTouch can consume the event to keep the moment from
                // returning to live time.
                if (e.consumed) return

                yostage.stageModel.momentModel.momentController.goLive()
            }
        })
    }

    private fun handleSingleDetouch() {
        val f = object : RsRunnable {
            override fun run() {
                val e = Event()
                onSingleDetouch.dispatch(e)
            }
        }
        stage.threadController.queueEvent(f)
    }

    private val onDetouchTime = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (isTooManyTouches) {
                isTooManyTouches = false
                return
            }

            if (isPressed) {
                // start dragging or scrolling, will see
                return
            }
            handleSingleDetouch()
        }
    }

    private fun onActionDown(event: MotionEvent) {
        isPressed = true
        isStageMissed = false
        // For ACTION_DOWN the action value is 0, so the first pointer is read.
        val actionIndex = event.action
        val x = event.getX(actionIndex)
        val y = event.getY(actionIndex)
        activePointerId = event.getPointerId(0)
        mainDragTouchPoint = Point(x, y)
        this.inertiaScrollHelper.stop()
        // A press right after a double touch or while a drag is still marked counts as too many
        // touches; otherwise it is a double touch if the previous press's timer still runs, e.g. a
        // second press 200 ms after the first with a 300 ms timeout.
        if (isDoubleTouch || isHorizontalDragged || mainIsVerticalDragged) {
            isTooManyTouches = true
            isDoubleTouch = false
        } else isDoubleTouch = detouchTimer.isRunning
        inertiaScrollHelper.onTouchDown(event)
        if (isDoubleTouch) {
            // A double touch stops any running inertia scroll.
            mainStop()
        }
        // The timer restarts on every press, so the double-touch window counts from the latest
        // press.
        detouchTimer.reset()
        detouchTimer.start()
        stage.threadController.queueEvent(object : RsRunnable {
            override fun run() {
                // A hit outside yostage marks the gesture as missed; a hit inside yostage keeps
                // the drag point, but the later GL runnables still return early because touchedDob
                // is set.
                touchedDob = (stage.interactionManager as InteractionManagerImpl).hitTest(x, y)
                if (touchedDob != null && !DobUtil.contains(yostage, touchedDob)) {
                    glReflection.dragTouchPoint = null
                    // isStageMissed is a main-side field, so it is set through Mp; main handlers
                    // that run before that still see false.
                    Mp.getInstance().require {
                        isStageMissed = true
                    }
                    return
                }
                glReflection.dragTouchPoint = Point(x, y)
            }
        })
    }

    private fun onActionPointerDown(event: MotionEvent) {
        if (isStageMissed) {
            return
        }
    }

    private fun onActionPointerUp(event: MotionEvent) {
        if (isStageMissed) {
            return
        }
        // When the finger driving the drag lifts, the drag moves to the other of the first two
        // pointers so the next move is not read as a jump: with pointers 0 and 1 down and index 0
        // lifting, index 1 becomes active.
        val pointerIndex = event.actionIndex
        val touchPoint = mainDragTouchPoint
        if (touchPoint != null) {
            val pointerId = event.getPointerId(pointerIndex)
            if (activePointerId == pointerId) {
                if (event.pointerCount == 0) {
                    return
                }
                val newPointerIndex = if (pointerIndex == 0) 1 else 0
                touchPoint.x = event.getX(newPointerIndex)
                touchPoint.y = event.getY(newPointerIndex)
                activePointerId = event.getPointerId(newPointerIndex)
            }
        }
    }

    private fun onActionCancel(event: MotionEvent) {
        if (isStageMissed) {
            return
        }
        inertiaScrollHelper.onTouchCancel(event)
        // A cancelled swipe ends as a release does, without inertia, so the next press starts a
        // new gesture.
        val horizontalSwipeEnd = isHorizontalDragged
        val verticalSwipeEnd = mainIsVerticalDragged
        cancelDrag()
        stage.threadController.queueEvent(object : RsRunnable {
            override fun run() {
                if (touchedDob != null) {
                    return
                }
                // Unlike onActionUp, the vertical mirror flag is cleared even when no vertical
                // swipe was running.
                glReflection.dragTouchPoint = null
                glReflection.verticalDragged = false
                if (horizontalSwipeEnd) {
                    onHorizontalSwipeEnd.dispatch(null)
                }
                if (verticalSwipeEnd) {
                    onVerticalSwipeEnd.dispatch(null)
                }
            }
        })
    }

    private fun onActionUp(event: MotionEvent) {
        if (isStageMissed) {
            return
        }
        // The flags are captured before they are reset, so the GL runnable below still knows which
        // swipes ended.
        val horizontalSwipeEnd = isHorizontalDragged
        var verticalSwipeEnd = false
        inertiaScrollHelper.onTouchUp(event)
        if (isPanning) {
            setPanning(false)
        }
        isPressed = false
        mainDragTouchPoint = null
        if (horizontalSwipeEnd) {
            // Only a horizontal release starts inertia, using the moves the helper was given
            // during the drag.
            inertiaScrollHelper.start()
            isHorizontalDragged = false
        }

        if (mainIsVerticalDragged) {
            verticalSwipeEnd = true
            mainIsVerticalDragged = false
        }

        // A double touch counts only when the second release comes while the timer from the second
        // press still runs; a slow release clears the flag without reporting.
        if (isDoubleTouch) {
            if (detouchTimer.isRunning) {
                detouchTimer.stop()
                handleDoubleTouch()
            }
            isDoubleTouch = false
        }

        stage.threadController.queueEvent(object : RsRunnable {
            override fun run() {
                // When the press hit a display object, the GL drag point is not cleared here.
                if (touchedDob != null) {
                    return
                }

                glReflection.dragTouchPoint = null
                if (horizontalSwipeEnd) {
                    onHorizontalSwipeEnd.dispatch(null)
                }
                if (verticalSwipeEnd) {
                    glReflection.verticalDragged = false
                    onVerticalSwipeEnd.dispatch(null)
                }
            }
        })
    }

    private fun onActionMove(event: MotionEvent) {
        if (isStageMissed) {
            return
        }
        // Moves during the second press of a double touch are ignored, so it cannot start a drag.
        if (isDoubleTouch) {
            return
        }
        // findPointerIndex returns -1 once the active pointer is no longer in the event.
        val pointerIndex = event.findPointerIndex(activePointerId)
        if (pointerIndex == -1) {
            return
        }

        if (pointerIndex >= event.pointerCount) {
            Logger.warn("unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + event.pointerCount + ", activePointerId=" + activePointerId)
            return
        }

        var x = 0f
        var y = 0f
        try {
            x = event.getX(pointerIndex)
            y = event.getY(pointerIndex)
        } catch (e2: Exception) {
            // With Debug.IMP the failure is thrown. Otherwise the move is skipped.
            if (Debug.IMP) {
                throw RuntimeException("""
        2, unexpected pointer index, index=$pointerIndex, pointerCount=${event.pointerCount}, e2...
        ${ExceptionUtil.getStackTraceString(e2)}
        """.trimIndent())
            }
            return
        }
        // Only a single pointer whose id is 0 counts, so a second finger left down after the first
        // lifted does not drive a drag.
        isOneFingerDragging = event.pointerCount == 1 && event.getPointerId(0) == 0
        if (isOneFingerDragging) {
            onOneFingerMove(event, x, y)
        }
    }

    private fun updateLandscapeTransforming() {
        // The combined flag is taken on the main thread and compared on the GL thread with
        // isLandscapeTransforming, so overlapping pan and zoom give one change per transition.
        val b = isPanning || isZooming
        stage.threadController.queueEvent(object : RsRunnable {
            override fun run() {
                if (isLandscapeTransforming == b) return
                isLandscapeTransforming = b

                if (!b) {
                    // When transforming stops, the view transform is stored for orientation 1 in
                    // portrait and 2 otherwise; with no default transform it returns before
                    // dispatching onLandscapeTransformingChange.
                    val orientation = if (stage.isPortrait) 1 else 2
                    val landscape = yostage.landscape
                    val view = landscape.view
                    if (view.defaultTransform == null) return

                    val info = checkNotNull(landscape.info)
                    val orientationInfo = info.getOrientationInfo(orientation)
                    var transform = orientationInfo.transform
                    // A missing orientation transform is created and attached first, so the
                    // assigned values are kept in the info.
                    if (transform == null) {
                        transform = LandscapeTransform()
                        orientationInfo.transform = transform
                    }
                    if (view.transform != null) {
                        transform.assign(view.transform!!)
                    }
                    // The info is applied through Mp after the GL-side assignment has finished.
                    Mp.getInstance().require {
                        info.invalidateAll()
                        info.apply()
                        LandscapeInfoCollection.apply()
                    }
                }
                onLandscapeTransformingChange.dispatch(null)
            }
        })
        Logger.log("LandscapeTransforming change, b=$b")
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun mainStart() {
        if (isDisposed) {
            return
        }
        isMainStarted = true
        val context = Platform.context
        simpleGestureDetector = GestureDetector(context, gestureListener)
        scaleGestureDetector = ScaleGestureDetector(context, scaleGestureListener)
        // Quick scale, a double tap followed by a drag, is turned off on KitKat and later unless
        // Debug.quickScaleEnabled; older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Debug.quickScaleEnabled) {
            scaleGestureDetector.isQuickScaleEnabled = false
        }
        glView.onTouch.add(onMainThreadTouch)
        inertiaScrollHelper = InertiaScrollHelper()
        inertiaScrollHelper.onStep.add(onInertiaScrollStep)
        detouchTimer = Timer(ViewConfiguration.getDoubleTapTimeout().toLong(), 1)
        detouchTimer.onTick.add(onDetouchTime)
    }

    /**
     * Clamps each step to 0.9..1.1: a raw factor of 1.25 becomes 1.1, 0.8 becomes 0.9, and 1.03
     * passes unchanged.
     */
    private fun computeZoomScaleFactor(d: ScaleGestureDetector): Float {
        var scale = d.scaleFactor
        if (scale < 0.9f)
            scale = 0.9f
        else if (scale > 1.1f) {
            scale = 1.1f
        }
        return scale
    }

    private val scaleGestureListener: ScaleGestureDetector.OnScaleGestureListener
            = object : ScaleGestureDetector.OnScaleGestureListener {
        internal var minSpan = 0f

        override fun onScale(d: ScaleGestureDetector): Boolean {
            onScaleChange(d)
            return true
        }

        // Zooming is flagged before the first step, and on end the last step is queued before the
        // flag is cleared.
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            val scale = computeZoomScaleFactor(d)
            minSpan = ScreenMetrics.touchSlop.toFloat() * 2
            Logger.log("gesture.onScaleBegin(), scale=$scale")
            setZooming(true)
            onScaleChange(d)
            return true
        }

        override fun onScaleEnd(d: ScaleGestureDetector) {
            val scale = computeZoomScaleFactor(d)
            onScaleChange(d)
            setZooming(false)
            Logger.log("gesture.onScaleEnd(), scale=$scale")
        }

        private fun onScaleChange(d: ScaleGestureDetector) {
            // A classified one-finger drag blocks zoom steps; an unclassified one is cancelled.
            if (mainIsVerticalDragged || isHorizontalDragged) {
                return
            }

            if (mainDragTouchPoint != null) {
                cancelDrag()
            }

            val scale = computeZoomScaleFactor(d)
            val focusDx = d.focusX
            val focusDy = d.focusY
            stage.threadController.queueEvent(object : RsRunnable {
                override fun run() {
                    glZoom(scale, focusDx, focusDy)
                }
            })
        }
    }

    /**
     * Removes only what mainStart added; the detectors stay, but no more events reach them once
     * the touch listener is gone.
     */
    private fun mainDispose() {
        if (!isMainStarted) {
            return
        }
        detouchTimer.stop()
        glView.onTouch.remove(onMainThreadTouch)
        inertiaScrollHelper.onStep.remove(onInertiaScrollStep)
        inertiaScrollHelper.dispose()
    }

    /**
     * Only stops inertia; the touch listener stays registered, so gestures are still handled.
     */
    private fun mainStop() {
        inertiaScrollHelper.stop()
    }
}
