/*
 * Lets the user turn push notifications on or off and, while push is on, switch each of five
 * notification types on the server. The master switch starts from JPushInterface.isPushStopped and
 * sets the pushStopped flag, which each list row checks before it accepts touches. NotifySetEntity
 * loads the per-type states into settingItems. Each row toggle posts a signed setNoteState
 * request, and a successful reply writes the new status into the same map before the list is
 * redrawn. A LoadingDialog is shown before the settings load started from onCreate or the switch,
 * and before each row update.
 */
package com.rallevel.zuanke8;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.NotifySetEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.net.SignedRequestParams;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.view.LoadingDialog;
import com.rallevel.zuanke8.view.RemindDialog;
import com.rallevel.zuanke8.view.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_notifyset)
public class NotifySetActivity extends BaseActivity {
    @ViewInject(R.id.a_n_sb)
    SwitchButton switchButton;
    @ViewInject(R.id.a_n_lv)
    ListView listView;

    NotifySettingAdapter adapter;
    ArrayList<HashMap<String, Object>> settingItems;
    NotifySetEntity notifySetEntity;
    /**
     * Follows the push service state: it is read from JPush in onCreate and then changed only by
     * the master switch's on path and its confirm button.
     */
    boolean pushStopped = false;
    /**
     * Created lazily on first use and then reused. onRequestResult, onRequestError and each row
     * update's onFinished dismiss it.
     */
    LoadingDialog loadingDialog = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifySetEntity = new NotifySetEntity(this);
        pushStopped = JPushInterface.isPushStopped(this);
        // Settings are fetched only when push is running. With push stopped, the rows keep status
        // 0 and are drawn disabled.
        if (pushStopped) {
            switchButton.setChecked(false);
        } else {
            switchButton.setChecked(true);
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(NotifySetActivity.this);
            }
            loadingDialog.show();
            notifySetEntity.request(0);
        }
        initList();
        // The listener is attached after setChecked above, so setting the initial state does not
        // trigger it.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {//打开Push
                    // Turning push back on resumes the service and reloads the per-type states, so
                    // the rows show the server's current values.
                    JPushInterface.resumePush(NotifySetActivity.this);
                    pushStopped = false;
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(NotifySetActivity.this);
                    }
                    loadingDialog.show();
                    notifySetEntity.request(0);
                } else {//关闭Push
                    // Turning push off does not take effect at once; a confirmation dialog
                    // decides. Confirm stops push and redraws the rows disabled, and cancel sets
                    // the switch back on.
                    new RemindDialog.Builder(NotifySetActivity.this)
                            .setTitle("提示")
                            .setMessage("关闭消息通知后,会接收不到任何的消息推送,确定要关闭吗?")
                            .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    switchButton.setChecked(false);
                                    JPushInterface.stopPush(NotifySetActivity.this);
                                    pushStopped = true;
                                    // Redrawing makes getView disable every row switch now that
                                    // pushStopped is true.
                                    adapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switchButton.setChecked(true);
                        }
                    }).createDefault().show();
                }
            }
        });
    }

    @Override
    public void onTokenChanged() {
        super.onTokenChanged();
        // With push stopped there is nothing to show, and no loading dialog.
        if (pushStopped) return;
        if (notifySetEntity == null) {
            notifySetEntity = new NotifySetEntity(this);
        }
        notifySetEntity.request(0);
    }

    private void initList() {
        // Each row is a map with a title, a status starting at 0, and a type string that
        // updateStatus sends as NoteType.
        String titles[] = {"系统通知", "回帖/回复", "提到我的", "关注", "私信/站内信"};
        String[] types = {"1", "2", "3", "4", "5"};
        settingItems = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("title", titles[i]);
            map.put("status", 0);
            map.put("type", types[i]);
            settingItems.add(map);
        }
        adapter = new NotifySettingAdapter();
        listView.setAdapter(adapter);
    }

    @Event(R.id.a_n_back)
    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void onRequestResult(Result result, int requestId) {
        loadingDialog.dismiss();
        // The five fields are copied into rows by index: row 0 gets SysNote, row 1 Reply, row 2
        // AtMe, row 3 Concern and row 4 Msg, matching the title order in initList.
        NotifySetEntity.Info info = ((NotifySetEntity.Entity) result).data;
        settingItems.get(0).put("status", info.SysNote);
        settingItems.get(1).put("status", info.Reply);
        settingItems.get(2).put("status", info.AtMe);
        settingItems.get(3).put("status", info.Concern);
        settingItems.get(4).put("status", info.Msg);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestError(Error error, int requestId) {
        // The base handling runs first. Then the dialog closes and a failure toast appears, and
        // code -1 also opens the re-login dialog.
        super.onRequestError(error, requestId);
        loadingDialog.dismiss();
        Toast.makeText(this, "获取推送信息失败", Toast.LENGTH_SHORT).show();
        if (error.code == -1) {//登录过期
            DialogUtil.showReloginDialog(this);
        }
    }

    class NotifySettingAdapter extends BaseAdapter {
        HashMap<String, Object> currentItem = null;

        @Override
        public int getCount() {
            return settingItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map; getView reads settingItems
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(NotifySetActivity.this, R.layout.item_notifyset, null);
            }
            final HashMap<String, Object> map = settingItems.get(position);
            // status is read once per bind and captured by the touch listener, so a touch requests
            // the opposite of the value the row was last drawn with.
            final int status = (int) map.get("status");
            String title = (String) map.get("title");
            SwitchButton btn = convertView.findViewById(R.id.item_n_btn);
            // A new listener is attached on every bind because a recycled view would otherwise
            // keep the position and status of an earlier row.
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!pushStopped) {
                            if (status == 0) {
                                updateStatus(position, 1);
                            } else {
                                updateStatus(position, 0);
                            }
                        }
                    }
                    // Returning true consumes every touch, so the switch never flips itself. Its
                    // checked state changes only when a redraw reads a status written by a
                    // successful update.
                    return true;
                }
            });
            TextView titleView = convertView.findViewById(R.id.item_n_title);
            titleView.setText(title);
            // With push stopped, every switch is drawn off and made untouchable, whatever its
            // stored status.
            if (pushStopped) {
                btn.setChecked(false);
                btn.touchEnabled = false;
            } else {
                btn.touchEnabled = true;
                if (status == 0) {
                    btn.setChecked(false);
                } else {
                    btn.setChecked(true);
                }
            }
            return convertView;
        }

        /**
         * Sends the requested state for one row's type and keeps that row in currentItem so the
         * reply handler can update it.
         */
        public void updateStatus(int position, final int targetStatus) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(NotifySetActivity.this);
            }
            loadingDialog.show();
            currentItem = settingItems.get(position);
            String type = (String) currentItem.get("type");

            String url = ApiConfig.baseUrl + ApiConfig.setNoteState;
            RequestParams requestParams = new SignedRequestParams(NotifySetActivity.this, url);
            requestParams.addQueryStringParameter("NoteType", type);
            // The state is sent as text: "0" or "1" when called from the touch handler.
            requestParams.addQueryStringParameter("State", targetStatus + "");
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    handleResponse(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On a network or server error only a failure toast appears; the row's status
                    // is not changed.
                    Toast.makeText(NotifySetActivity.this, "操作失败", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                    // onFinished runs after both success and error, so the dialog always closes
                    // and the redraw shows either the new status or the unchanged one.
                    loadingDialog.dismiss();
                    adapter.notifyDataSetChanged();
                }

                public void handleResponse(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        int resultCode = obj.getInt("ResultCode");
                        String resultMessage = obj.getString("ResultMessage");
                        // Only ResultCode 1 writes the new status. Any other code leaves the row
                        // as it was, though the server's message is still toasted.
                        if (resultCode == 1) {
                            currentItem.put("status", targetStatus);
                        }
                        Toast.makeText(NotifySetActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        // Bad JSON or a missing ResultCode or ResultMessage skips the toast and
                        // leaves the status unchanged.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
