/*
 * Shows a web page in an overlay inflated into a FrameLayout of the host Activity, and tears that
 * overlay down again. show() records the options and the page host, then on the UI thread finds a
 * container, inflates the layout and runs initViews, setupWebView, addView and loadUrl in that
 * order, because each step uses fields set by the one before. Navigation to any other host is
 * handed to an outside app by openOutside, and after each finished page an injected script
 * forwards same-origin postMessage data to the bridge object. hide() detaches and destroys the
 * views and nulls every view field. About a second later it fires onHideCallback and a reflective
 * cancel notice, unless a new overlay was shown in the meantime.
 */
package com.quatebex.lfsdk.core.webview.overlay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import com.quatebex.lfsdk.core.R

/**
 * WebView 覆盖层管理类
 * 用于在 Activity 的容器布局中显示和管理 WebView 覆盖层
 */
class WebViewOverlay(private val activity: Activity) {
    /**
     * Parent the overlay is added to; show() looks it up again on every call, so it is never
     * reused from an earlier show.
     */
    private var containerFrameLayout: FrameLayout? = null
    private var overlayView: View? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var btnClose: ImageButton? = null
    /**
     * Read only by initViews, so show() must store it before initViews runs, which it does.
     */
    private var isShowClose: Boolean = true
    private var isFullscreen: Boolean = false

    /**
     * show() 所给 URL 的主机，只有该主机的页面在 WebView 中加载
     */
    private var pageHost: String? = null

    /**
     * 隐藏完成后的回调函数
     * 当 WebView 完全隐藏后会调用此回调
     */
    var onHideCallback: (() -> Unit)? = null

    /**
     * 查找 ViewGroup 内部的 FrameLayout
     */
    private fun findFrameLayout(viewGroup: ViewGroup?): FrameLayout? {
        // Depth-first search in child order that returns the group itself when it is a
        // FrameLayout, and otherwise the first FrameLayout found. For content → [TextView,
        // LinearLayout → [FrameLayout]] it returns the nested FrameLayout, and it returns null
        // when none exists.
        if (viewGroup == null) return null
        
        if (viewGroup is FrameLayout) {
            return viewGroup
        }
        
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is FrameLayout) {
                return child
            }
            if (child is ViewGroup) {
                val result = findFrameLayout(child)
                if (result != null) {
                    return result
                }
            }
        }
        
        return null
    }


    /**
     * 初始化视图
     */
    private fun initViews() {
        // Needs the layout already inflated by show(); with no overlayView it returns and leaves
        // every view field unchanged.
        val overlayView = overlayView ?: return

        // Ids come from R.layout.overlay_webview; a missing id leaves the field null, and every
        // later use of these fields is null-safe.
        progressBar = overlayView.findViewById(R.id.progressBar)
        webView = overlayView.findViewById(R.id.webView)
        btnClose = overlayView.findViewById<ImageButton>(R.id.btnClose)

        // 根据 isShowClose 参数设置按钮显示状态
        if (isShowClose) {
            btnClose?.visibility = View.VISIBLE

            btnClose?.setBackgroundColor(Color.parseColor("#CCCCCC"))

            // 设置图标着色为黑色（支持 SVG）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                btnClose?.imageTintList = ColorStateList.valueOf(Color.BLACK)
            }
            // The tap hides the page and the button at once, dims the overlay, then calls hide()
            // 1000 ms later. Because hide() waits another 1000 ms before its callback,
            // onHideCallback runs about two seconds after the tap.
            btnClose?.setOnClickListener {
                this@WebViewOverlay.overlayView?.let { overlay ->
                    // 1. 先隐藏 WebView
                    webView?.visibility = View.INVISIBLE
                    // 2. 隐藏关闭按钮
                    btnClose?.visibility = View.GONE
                    // 3. 设置半透明背景，延迟移除覆盖层
                    overlay.setBackgroundColor(Color.parseColor("#80000000"))
                    Handler(Looper.getMainLooper()).postDelayed({
                        // 4. 移除覆盖层
                        hide()
                    }, 1000)
                } ?: run {
                    // 如果 overlayView 为 null，直接隐藏
                    hide()
                }
            }
        } else {
            // 不显示关闭按钮
            btnClose?.visibility = View.GONE
        }

    }

    /**
     * 加载 URL
     */
    private fun loadUrl(url: String) {
        // History and the disk cache (clearCache(true)) are wiped before loading, so back
        // navigation starts from this URL. Any exception is shown as a long toast rather than
        // thrown.
        try {
            webView?.let { webView ->
                // 清空缓存和历史记录
                webView.clearCache(true)
                webView.clearHistory()
                webView.loadUrl(url)
            }
        } catch (e: Exception) {
            Toast.makeText(activity, "加载失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Must run after initViews, because every call here goes through the webView field that
     * initViews fills.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // 设置 WebView 背景为透明，用于覆盖层
        webView?.setBackgroundColor(Color.TRANSPARENT)
        // With a transparent view and background, whatever the container draws behind the overlay
        // shows through the transparent parts of the page.
        val background = webView?.background
        background?.alpha = 0

        // 确保 WebView 可以处理触摸和按键事件
        webView?.isClickable = true
        webView?.isFocusable = true
        webView?.isFocusableInTouchMode = true
        
        // Requesting focus on ACTION_DOWN lets page inputs get keyboard focus. Returning false
        // keeps the touch flowing to the WebView's own handling.
        webView?.setOnTouchListener { _, event ->
            // 当用户触摸时，确保 WebView 获得焦点
            if (event.action == MotionEvent.ACTION_DOWN) {
                webView?.requestFocus()
            }
            false // 返回 false，让事件继续传递给 WebView 处理
        }

        // These settings apply to the new WebView inflated by this show() call, so each overlay
        // starts from the same configuration.
        webView?.settings?.apply {
            // JavaScript 和存储
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            
            // 缩放设置
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            
            // 视图布局
            loadWithOverviewMode = true
            useWideViewPort = true
            
            // 其他设置
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            allowContentAccess = true
            setSupportMultipleWindows(false)
            
            // User-Agent 设置
            userAgentString = "${userAgentString} LFSDK/1.0"
            
            // 缓存模式：不使用缓存
            cacheMode = WebSettings.LOAD_NO_CACHE
            
            // 混合内容模式（HTTPS 页面中不加载 HTTP 资源）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Under this mode an HTTPS page never loads HTTP subresources; the check keeps the
                // setter off API levels below Lollipop.
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        // 注册 JavaScript 接口，同时提供 "Android" 和 "android" 两个名称
        val javaScriptInterface = WebViewJavaScriptInterface(this, activity)
        // One object is registered under two names. The injected listener script calls only the
        // "Android" name, and only when closeWebView or onLoginSuccess exist as functions on it.
        webView?.addJavascriptInterface(javaScriptInterface, "Android")
        webView?.addJavascriptInterface(javaScriptInterface, "android")

        webView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shown when each page starts; onPageFinished, onReceivedError and
                // onProgressChanged reaching 100 hide it again.
                progressBar?.visibility = View.VISIBLE
            }

            // The listener script is evaluated after every finished page, so each newly loaded
            // document gets its own message listener.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 隐藏进度条
                progressBar?.visibility = View.GONE
                
                // 注入 message 监听脚本
                view?.let { webView ->
                    webView.evaluateJavascript(getWebMessageListenerScript(), null)
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: android.webkit.WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Falls back to a fixed text when the error or its description is null.
                val errorMsg = error?.description?.toString() ?: "未知错误"
                progressBar?.visibility = View.GONE
                Toast.makeText(activity, "加载失败: $errorMsg", Toast.LENGTH_LONG).show()
            }

            // Returning true stops the WebView from loading the URL, and returning false lets it
            // load in place, so the host check in openOutside decides both paths.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // 只加载 pageHost 的页面，其他 URL 交给系统浏览器
                return openOutside(request?.url?.toString())
            }

            // Older platforms call this String overload; it routes through the same host rule.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // 只加载 pageHost 的页面，其他 URL 交给系统浏览器
                return openOutside(url)
            }
        }

        webView?.webChromeClient = object : WebChromeClient() {
            // Any value below 100 shows the bar again, so it can reappear during redirects after
            // an earlier page finished.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                if (newProgress == 100) {
                    progressBar?.visibility = View.GONE
                } else {
                    progressBar?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * 主机不是 pageHost 的 URL 交给系统浏览器打开，不在带有 JavaScript 接口的 WebView 中加载
     * @return true 表示已交给系统浏览器
     */
    private fun openOutside(url: String?): Boolean {
        // A null URL returns false, leaving the load to the WebView. Hosts compare
        // case-insensitively: with pageHost "example.com", "EXAMPLE.COM" loads inline but
        // "sub.example.com" goes outside. Two null hosts count as equal.
        val uri = Uri.parse(url ?: return false)
        if (uri.host.equals(pageHost, ignoreCase = true)) return false
        try {
            // If no app can handle the intent, the exception is swallowed. The method still
            // returns true, so the WebView never loads that URL.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // 没有可以打开的应用时忽略
        }
        return true
    }

    /**
     * 返回注册 message 监听器的脚本，只处理与页面同源的消息
     */
    private fun getWebMessageListenerScript(): String {
        // The script drops messages whose origin differs from the page's own. event.data must be a
        // JSON string, otherwise JSON.parse throws and the error is only logged. action 'close' is
        // checked first; otherwise type 'oauth_callback' or a numeric status of 1 passes the
        // re-serialized object to onLoginSuccess.
        return """
            (function() {
                window.addEventListener('message', function(event) {
                    if (event.origin !== window.location.origin) return;
                    try {
                        var data = JSON.parse(event.data);
                        if (data.action === 'close') {
                            if (typeof Android !== 'undefined' && typeof Android.closeWebView === 'function') {
                                Android.closeWebView();
                            }
                        } else if (data.type === 'oauth_callback' || data.status === 1) {
                            if (typeof Android !== 'undefined' && typeof Android.onLoginSuccess === 'function') {
                                Android.onLoginSuccess(JSON.stringify(data));
                            }
                        }
                    } catch (e) {
                        console.log('postMessage handler error: ' + e);
                    }
                }, false);
            })();
        """.trimIndent()
    }

    /**
     * 显示 WebView 覆盖层
     * @param url 要加载的 URL（不能为空）
     * @param isShowClose 是否显示关闭按钮（默认 true）
     * @param isFullscreen 是否全屏显示（默认 false）
     */
    fun show(url: String, isShowClose: Boolean = true, isFullscreen: Boolean = false) {
        // A blank URL only shows a toast; no field is changed and any current overlay stays.
        if (url.isBlank()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "URL 不能为空", Toast.LENGTH_SHORT).show()
            }
            return
        }
        
        // These are written on the caller's thread before the UI work is posted; pageHost is null
        // for a URL without a host.
        this.isShowClose = isShowClose
        this.isFullscreen = isFullscreen
        pageHost = Uri.parse(url).host

        activity.runOnUiThread {
            try {
                // 如果已经有 overlayView，先隐藏
                if (overlayView != null) {
                    // runOnUiThread runs at once when already on the UI thread, so this hide()
                    // finishes before the new layout is inflated. Its delayed check then finds
                    // overlayView set again and skips the callback.
                    hide()
                }

                // 获取容器布局 - 优先使用反射调用 GetContainerFrameLayout
                containerFrameLayout = null
                try {
                    // 尝试通过反射调用 GetContainerFrameLayout
                    val method = activity.javaClass.getMethod("GetContainerFrameLayout")
                    containerFrameLayout = method.invoke(activity) as? FrameLayout
                } catch (e: NoSuchMethodException) {
                    // 如果 GetContainerFrameLayout 不存在，尝试查找 containerFrameLayout 字段
                    try {
                        val field = activity.javaClass.getDeclaredField("containerFrameLayout")
                        field.isAccessible = true
                        containerFrameLayout = field.get(activity) as? FrameLayout
                    } catch (e2: Exception) {
                        // 如果字段也不存在，尝试从视图层次结构获取
                        // 使用 android.R.id.content 或其内部的 FrameLayout 作为容器
                        try {
                            val decorView = activity.window.decorView
                            val contentView = decorView.findViewById<ViewGroup>(android.R.id.content)
                            containerFrameLayout = if (contentView is FrameLayout) {
                                contentView
                            } else {
                                findFrameLayout(contentView)
                            }
                        } catch (e3: Exception) {
                            Toast.makeText(activity, "无法获取容器布局: ${e3.message}", Toast.LENGTH_SHORT).show()
                            return@runOnUiThread
                        }
                    }
                } catch (e: Exception) {
                    // 反射调用失败
                    Toast.makeText(activity, "获取容器布局时出错: ${e.message}", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                if (containerFrameLayout == null) {
                    Toast.makeText(activity, "容器布局为空", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                // 加载覆盖层布局
                overlayView = LayoutInflater.from(activity).inflate(R.layout.overlay_webview, containerFrameLayout, false)

                // 初始化视图
                initViews()

                // 设置 WebView
                setupWebView()

                // 添加到 FrameLayout
                try {
                    // Added as the last child, so the overlay draws above the container's existing
                    // children and receives touches first.
                    containerFrameLayout?.addView(overlayView)
                } catch (e: Exception) {
                    Toast.makeText(activity, "添加 WebView 到容器时出错: ${e.message}", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                // 加载
                loadUrl(url)

            } catch (e: Exception) {
                val errorMsg = "显示 WebView 时出错: ${e.message}"
                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 隐藏 WebView 覆盖层
     * 延迟1000毫秒后触发回调，让 WebView 完全隐藏后再执行回调；
     * 没有覆盖层可隐藏，或延迟期间又显示了覆盖层时，不触发回调
     */
    fun hide() {
        activity.runOnUiThread {
            try {
                // Captured before the fields are cleared; the delayed check uses it to tell
                // whether this call actually removed an overlay.
                val currentOverlayView = overlayView
                
                // 立即将 overlayView 从父容器中移除，防止继续拦截事件，然后禁用所有交互
                currentOverlayView?.let { overlayView ->
                    overlayView.parent?.let { parent ->
                            if (parent is ViewGroup) {
                                try {
                                    // Removing the view first stops it from intercepting touches
                                    // even if a later step throws into the outer catch.
                                    parent.removeView(overlayView)
                                } catch (e: Exception) {
                                    // 忽略异常
                                }
                            }
                    }

                    // 禁用所有可能拦截事件的属性
                    overlayView.isClickable = false
                    overlayView.isFocusable = false
                    overlayView.isFocusableInTouchMode = false
                    overlayView.isEnabled = false
                    overlayView.visibility = View.GONE

                    // 禁用 WebView 的交互
                    webView?.apply {
                        isClickable = false
                        isFocusable = false
                        isEnabled = false
                    }

                    // 禁用关闭按钮
                    btnClose?.apply {
                        isClickable = false
                        isEnabled = false
                    }
                }

                // Runs even when overlayView is null, so a WebView left without an overlay is
                // still stopped and cleared.
                webView?.apply {
                    // 停止所有加载
                    stopLoading()
                    // 清除历史记录、缓存和表单数据
                    clearHistory()
                    clearCache(true)
                    clearFormData()
                }

                // 确保覆盖层已从父容器中移除
                currentOverlayView?.let { view ->
                    val parent = view.parent
                    // After the first removal the parent is usually null, so this normally takes
                    // the else branch. There, removeView on a view the container does not hold has
                    // no effect.
                    if (parent is ViewGroup) {
                        try {
                            parent.removeView(view)
                        } catch (e: Exception) {
                            // 移除失败时忽略
                        }
                    } else {
                        // 没有 ViewGroup 父容器时，尝试从 containerFrameLayout 移除
                        containerFrameLayout?.let { container ->
                            try {
                                container.removeView(view)
                            } catch (e: Exception) {
                                // 忽略异常
                            }
                        }
                    }
                }
                
                // 销毁 WebView，释放资源
                webView?.destroy()

                // 清空引用
                overlayView = null
                webView = null
                progressBar = null
                btnClose = null

                // 延迟1000毫秒后触发回调，确保 WebView 已经完全隐藏
                Handler(Looper.getMainLooper()).postDelayed({
                    // Example: hide at 0 s with an overlay, then show at 0.5 s; at 1 s overlayView
                    // is set again, so neither callback nor cancel notice fires. A hide with
                    // nothing showing also fires neither.
                    if (currentOverlayView == null || overlayView != null) return@postDelayed
                    // 触发回调（如果有设置）
                    onHideCallback?.invoke()
                    
                    // 反射调用 PluginWrapper.sendCallbackToUnreal("OnLoginCancelInternal", "")
                    try {
                        // Looked up by name at run time; if the class or method is absent, the
                        // exception is swallowed and only onHideCallback has run.
                        val pluginWrapperClass = Class.forName("com.quatebex.lfsdk.auth.plugin.PluginWrapper")
                        val method = pluginWrapperClass.getMethod("sendCallbackToUnreal", String::class.java, String::class.java)
                        method.invoke(null, "OnLoginCancelInternal", "")
                    } catch (e: Exception) {
                        // 静默忽略所有异常
                    }
                }, 1000)

            } catch (e: Exception) {
                // 静默忽略所有异常
            }
        }
    }

    /**
     * 处理返回键
     * @return true 表示已处理返回键，false 表示未处理
     */
    fun onBackPressed(): Boolean {
        // Returns false only when no WebView exists. Otherwise the back press is always consumed,
        // either going back in page history or closing the overlay.
        if (webView == null) {
            return false
        }
        // canGoBack is read on the calling thread while goBack is posted to the UI thread. Since
        // loadUrl clears history, the first page of a session always takes the hide branch.
        return if (webView?.canGoBack() == true) {
            activity.runOnUiThread {
                webView?.goBack()
            }
            true
        } else {
            hide()
            true
        }
    }
}
