/*
 * Lets the user pick a preset screen configuration from a two-column grid and simulate it inside
 * this full-screen activity. Tapping a preset opens a confirmation dialog. Confirming draws an
 * overlay with a frame sized to the preset's pixels, then overwrites density, dp size and
 * orientation in the activity's resource configuration. The configuration from before the first
 * preset is kept in originalConfiguration. The reset button and the overlay's close button both
 * call resetToDefault, which removes the overlay and restores that snapshot.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.screensimulator

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.flutter_garvira_plugin_impl.R
import com.example.flutter_garvira_plugin_impl.garvira_plugin.screensimulator.model.ScreenConfig
import kotlin.math.roundToInt

class ScreenSimulatorActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvCurrentSize: TextView
    private lateinit var tvStatus: TextView
    /**
     * Set as soon as a preset is tapped, even if the dialog is then cancelled, and cleared only by
     * resetToDefault.
     */
    private var currentConfig: ScreenConfig? = null
    /**
     * Snapshot of the resource configuration taken on the first applied preset. It is never
     * cleared, so it stays the baseline for every later preset and reset.
     */
    private var originalConfiguration: Configuration? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ScreenSimulatorActivity::class.java)
            // Needed when the caller passes a non-Activity context such as the application
            // context, which cannot start an activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Order matters: window features must be requested before setContentView, and the views must
     * be bound before the info text and list use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置全屏
        setupFullScreen()

        // 加载布局
        setContentView(R.layout.activity_screen_simulator)

        // 初始化视图
        initViews()

        // 显示当前屏幕信息
        showCurrentScreenInfo()

        // 设置列表
        setupRecyclerView()
    }

    /**
     * Hides the title, action bar and system bars. API 30 and later use WindowInsetsController;
     * older versions fall back to the deprecated system UI visibility flags.
     */
    private fun setupFullScreen() {
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // 隐藏ActionBar
        supportActionBar?.hide()

        // 全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                // 隐藏状态栏和导航栏
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Bars stay hidden but can be revealed briefly by a swipe from the screen edge.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        tvCurrentSize = findViewById(R.id.tvCurrentSize)
        tvStatus = findViewById(R.id.tvStatus)

        // 重置按钮
        findViewById<Button>(R.id.btnReset).setOnClickListener {
            resetToDefault()
        }

        // 关闭按钮
        findViewById<Button>(R.id.btnClose).setOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        // 使用网格布局，2列
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // A tapped row only reaches applyScreenConfig. Nothing changes until the dialog is
        // confirmed.
        recyclerView.adapter = ScreenConfigAdapter(ScreenConfig.presets) { config ->
            applyScreenConfig(config)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showCurrentScreenInfo() {
        // Reads the real display metrics, not the overwritten resource configuration, so the
        // header reports the physical display.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val widthPx = displayMetrics.widthPixels
        val heightPx = displayMetrics.heightPixels

        // Pixels divided by density and rounded, for example 1080 px at density 2.75 gives 392.7,
        // shown as 393 dp.
        val widthDp = (widthPx / displayMetrics.density).roundToInt()
        val heightDp = (heightPx / displayMetrics.density).roundToInt()

        tvCurrentSize.text = "当前: ${widthPx}x${heightPx}px (${widthDp}x${heightDp}dp @${displayMetrics.densityDpi}dpi)"
    }

    /**
     * Records the selection and updates the status text before asking for confirmation. Cancelling
     * leaves both in place.
     */
    private fun applyScreenConfig(config: ScreenConfig) {
        currentConfig = config
        tvStatus.text = "已选择: ${config.name}"

        // 显示确认对话框
        AlertDialog.Builder(this)
            .setTitle("应用屏幕配置")
            .setMessage("将屏幕尺寸临时更改为 ${config.name}\n${config.widthDp}dp x ${config.heightDp}dp")
            .setPositiveButton("应用") { _, _ ->
                applyScreenMetrics(config)
                Toast.makeText(this, "已应用: ${config.name}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Applies a preset in two steps: first the visual overlay, then the resource configuration
     * overwrite.
     */
    @SuppressLint("SetTextI18n")
    private fun applyScreenMetrics(config: ScreenConfig) {
        // 获取当前屏幕参数
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // 计算目标像素尺寸
        val pixelSize = config.getPixelSize(displayMetrics)
        // getPixelSize converts the preset against the current display metrics; the pair holds
        // width first and height second.
        val targetWidthPx = pixelSize.first
        val targetHeightPx = pixelSize.second

        // 临时覆盖屏幕尺寸显示（通过覆盖布局）
        showSimulationOverlay(targetWidthPx, targetHeightPx, config.name)

        // 更新资源配置
        val resources = resources
        val configuration = resources.configuration
        // Copied before the fields below are overwritten in place, and only if no copy exists yet.
        // A second preset therefore does not record the first preset's values as the original.
        if (originalConfiguration == null) originalConfiguration = Configuration(configuration)
        val originalDensityDpi = configuration.densityDpi
        // Density, dp size and orientation all come from the preset; other configuration fields
        // keep their current values.
        configuration.densityDpi = config.densityDpi
        configuration.screenWidthDp = config.widthDp
        configuration.screenHeightDp = config.heightDp
        if (config.isLandscape) {
            configuration.orientation = Configuration.ORIENTATION_LANDSCAPE
        } else {
            configuration.orientation = Configuration.ORIENTATION_PORTRAIT
        }
        resources.updateConfiguration(configuration, displayMetrics)

        // Refreshes the header after the change.
        showCurrentScreenInfo()
    }

    /**
     * Keeps at most one overlay on the decor view by removing any view carrying the overlay tag
     * before adding a new one.
     */
    private fun showSimulationOverlay(widthPx: Int, heightPx: Int, name: String) {
        // 在当前Activity上添加一个覆盖层来显示模拟的尺寸
        val decorView = window.decorView as ViewGroup

        // 先移除之前的覆盖层
        decorView.findViewWithTag<View>("screen_simulator_overlay")?.let {
            decorView.removeView(it)
        }

        val overlay = FrameLayout(this).apply {
            // This tag is how both this method and resetToDefault find the overlay again, so the
            // two strings must stay equal.
            tag = "screen_simulator_overlay"
            setBackgroundColor(Color.parseColor("#CC000000"))
        }

        // 居中显示一个框架来模拟尺寸
        val frame = FrameLayout(overlay.context).apply {
            // The frame is sized in raw pixels from the preset, centred over a translucent
            // backdrop that covers the whole window.
            val params = FrameLayout.LayoutParams(widthPx, heightPx)
            params.gravity = android.view.Gravity.CENTER
            layoutParams = params
            setBackgroundColor(0xFFFFFFFF.toInt())

            // 添加标签
            val tvName = TextView(context).apply {
                text = name
                textSize = 14f
                setTextColor(0xFF000000.toInt())
                gravity = android.view.Gravity.CENTER
            }
            addView(tvName)

            // 添加关闭按钮
            val closeBtn = Button(context).apply {
                text = "关闭模拟"
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
                // Layout margins are in pixels, so this gap is not density-scaled.
                params.bottomMargin = 20
                layoutParams = params
                setOnClickListener {
                    // Gives the same result as the reset button: removes the overlay and restores
                    // the configuration.
                    resetToDefault()
                }
            }
            addView(closeBtn)
        }

        overlay.addView(frame)
        // Added last to the decor view, so it is drawn above the activity's own content.
        decorView.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Shared by the reset button and the overlay's close button. Safe to call with no overlay
     * present, since the lookup simply finds nothing.
     */
    private fun resetToDefault() {
        // 移除覆盖层
        val decorView = window.decorView as ViewGroup
        decorView.findViewWithTag<View>("screen_simulator_overlay")?.let {
            decorView.removeView(it)
        }

        // 恢复默认配置
        val resources = resources
        val configuration = Configuration()
        // Restores the configuration that was in place before the first simulated preset.
        configuration.setTo(originalConfiguration ?: resources.configuration)
        resources.updateConfiguration(configuration, null)

        // Clears the selection so the status text and state agree with "未选择".
        currentConfig = null
        tvStatus.text = "未选择"
        showCurrentScreenInfo()

        Toast.makeText(this, "已重置为默认尺寸", Toast.LENGTH_SHORT).show()
    }

    // RecyclerView适配器
    inner class ScreenConfigAdapter(
        private val configs: List<ScreenConfig>,
        private val onClick: (ScreenConfig) -> Unit
    ) : RecyclerView.Adapter<ScreenConfigAdapter.ViewHolder>() {

        /**
         * Looks up the row's views once per holder rather than on every bind.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val tvSize: TextView = itemView.findViewById(R.id.tvSize)
            private val ivCutout: ImageView = itemView.findViewById(R.id.ivCutout)

            fun bind(config: ScreenConfig) {
                tvName.text = config.name
                tvSize.text = "${config.widthDp}dp x ${config.heightDp}dp"
                ivCutout.visibility = if (config.hasCutout) View.VISIBLE else View.GONE
                // Reassigned on every bind so a recycled row reports the preset it currently
                // shows, not one from an earlier position.
                itemView.setOnClickListener { onClick(config) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_screen_config, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(configs[position])
        }

        /**
         * One row per preset in the list passed in.
         */
        override fun getItemCount() = configs.size
    }
}
