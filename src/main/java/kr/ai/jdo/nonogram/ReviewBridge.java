package kr.ai.jdo.nonogram;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * 인앱 리뷰 요청 — JS가 부른다.
 * 프롬프트가 실제로 떴는지는 API가 알려 주지 않는다 — 안 뜬 자리는 조용히 넘어간다.
 */
public class ReviewBridge {

    private final Activity act;
    private final Handler ui = new Handler(Looper.getMainLooper());
    // 플로를 여는 사이엔 다시 받지 않는다 — 연타가 플로를 겹쳐 열지 않게.
    private boolean busy = false;

    public ReviewBridge(Activity act){ this.act = act; }

    @JavascriptInterface
    public void request(){
        // JavascriptInterface methods run on a WebView background thread. Posting to the main
        // looper keeps every read and write of busy on one thread.
        ui.post(() -> {
            // A finishing Activity cannot host the flow, so the request is dropped and busy stays
            // false.
            if(busy || act.isFinishing()) return;
            busy = true;
            try{
                final ReviewManager mgr = ReviewManagerFactory.create(act);
                mgr.requestReviewFlow().addOnCompleteListener(task -> {
                    if(task.isSuccessful() && !act.isFinishing()){
                        // busy is cleared only when the flow completes, whether or not the prompt
                        // appeared.
                        mgr.launchReviewFlow(act, task.getResult())
                            .addOnCompleteListener(r -> busy = false);
                    }else{
                        busy = false; // 실패는 조용히 넘긴다
                    }
                });
            }catch(Exception e){
                // Without this reset, one exception would block every later request.
                busy = false; // 예외가 나도 조용히 없는 셈
            }
        });
    }
}
