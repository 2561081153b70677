/*
 * Lists the file, image and image-text messages of one conversation and lets the user open them or
 * filter them by name. onCreate builds fileList with getFileList before creating the adapter,
 * which starts on that same list; search then swaps the adapter data for a filtered copy, or back
 * to fileList. FileAdapter.convert picks the icon, title and click action for each row by message
 * type, and showImageView decodes image thumbnails off the main thread, using a view tag holding
 * the message id so a recycled row is not given another message's bitmap. A result with request
 * code searchflag reruns the search with the returned "name".
 */
package com.alrovan.icmp.demo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.allen.library.SuperTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.easeui.model.EaseImageCache;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.hyphenate.easeui.ui.EaseShowNormalFileActivity;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.FileUtils;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.ImageUtil;
import com.alrovan.icmp.demo.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatFileActivity extends BaseActivity {
    /**
     * Read from the "to_user_id" extra and used as the conversation id.
     */
    private String toUserId;
    /**
     * Unfiltered list, built once in onCreate; search only reads from it and never changes it.
     */
    List<EMMessage> fileList;
    FileAdapter fileAdapter;
    EditText et_search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("聊天文件");
        toUserId = getIntent().getStringExtra("to_user_id");
        // Must run before the adapter is created below, since FileAdapter takes fileList; it is
        // always a new list, empty when no conversation exists.
        getFileList();
        et_search = findViewById(getId("et_search"));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // keyEvent is null for a plain IME action, hence the null check before reading its
                // key code.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyboard();
                    // An empty field restores the full list.
                    search(et_search.getText().toString());
                    return true;
                }
                return false;
            }
        });
        final EmptyRecyclerView rv_list = findViewById(getId("rv_list"));
        final TextView tv_no_result = findViewById(getId("tv_no_result"));
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Updated on every edit, so the empty view always quotes the current text, not
                // only the last search.
                tv_no_result.setText("未找到与" + editable + "匹配的结果");
            }
        });
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        // The empty view shows whenever the adapter has no rows, whether from an empty
        // conversation or from a search with no match.
        rv_list.setEmptyView(tv_no_result);
        rv_list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        fileAdapter = new FileAdapter(getLayoutId("item_chat_filer"), fileList);
        rv_list.setAdapter(fileAdapter);
        hideSoftKeyboard();
    }

    @Override
    protected void setContentView() {
        setContentView(getLayoutId("activity_chat_file"));
    }

    @Override
    public void back(View view) {
        // Always returns RESULT_OK, with no data.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void getFileList() {
        fileList = new ArrayList<>();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toUserId);
        if (conversation == null) {
            return;
        }
        List<EMMessage> msgList = conversation.getAllMessages();
        // Keeps the conversation's order and adds only FILE, IMAGE and HuanxinUtil-flagged
        // image-text messages.
        if (msgList != null && msgList.size() > 0) {
            for (EMMessage emMessage : msgList) {
                if (emMessage.getType() == EMMessage.Type.FILE
                        || emMessage.getType() == EMMessage.Type.IMAGE
                        || HuanxinUtil.get().checkImageTextMessage(emMessage)) {
                    fileList.add(emMessage);
                }
            }
        }
    }

    /**
     * Binds one message per row, using the layout id passed in from onCreate.
     */
    class FileAdapter extends BaseQuickAdapter<EMMessage, BaseViewHolder> {

        public FileAdapter(@LayoutRes int layoutResId, @Nullable List<EMMessage> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final EMMessage item) {
            final Context context = ChatFileActivity.this;
            SuperTextView st_item = helper.getView(getId("st_item"));
            EasySwipeMenuLayout esml_main = helper.getView(getId("esml_main"));
            // Swiping is off in both directions, so the swipe layout only holds the row.
            esml_main.setCanLeftSwipe(false);
            esml_main.setCanRightSwipe(false);
            // 记下这一行现在绑定的消息，后台解码完时据此判断行是否已换绑
            st_item.getLeftIconIV().setTag(getId("st_item"), item.getMsgId());
            try {
                // The sender name comes from the "from_username" attribute. If it is missing, the
                // exception is printed and the left text is cleared.
                st_item.setLeftString(item.getStringAttribute("from_username"));
            } catch (HyphenateException e) {
                e.printStackTrace();
                st_item.setLeftString("");
            }
            // The three branches match the three kinds collected by getFileList; FILE and IMAGE
            // are tested before the image-text check.
            if (item.getType() == EMMessage.Type.FILE) {
                Glide.with(ChatFileActivity.this).load(getDrawableId("ease_chat_item_file")).apply(new RequestOptions().placeholder(getDrawableId("ease_chat_item_file")))
                        .into(st_item.getLeftIconIV());
                final EMNormalFileMessageBody fileMessageBody = (EMNormalFileMessageBody) item.getBody();
                final String file_url = fileMessageBody.getLocalUrl();
                // Existence is checked at click time, so a file downloaded after binding still
                // opens locally.
                final File file = new File(file_url);
                st_item.setLeftTopString(fileMessageBody.getFileName());
                st_item.setRightTvDrawableRight(ContextCompat.getDrawable(ChatFileActivity.this, getDrawableId("ic_action_next_item")));
                st_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A local file opens directly; otherwise the message is handed to
                        // EaseShowNormalFileActivity.
                        if (file.exists()) {
                            FileUtils.openFile(file, (Activity) context);
                        } else {
                            context.startActivity(new Intent(context, EaseShowNormalFileActivity.class).putExtra("msg", item));
                        }
                        // Read acks go only for received, unacked single-chat messages; a failure
                        // is printed and the click still completes.
                        if (item.direct() == EMMessage.Direct.RECEIVE && !item.isAcked() && item.getChatType() == EMMessage.ChatType.Chat) {
                            try {
                                EMClient.getInstance().chatManager().ackMessageRead(item.getFrom(), item.getMsgId());
                            } catch (HyphenateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else if (item.getType() == EMMessage.Type.IMAGE) {
                final EMImageMessageBody imgBody = (EMImageMessageBody) item.getBody();
                final String file_url = imgBody.getLocalUrl();
                // The thumbnail path is derived from the full image's local path and is also the
                // cache key in showImageView.
                String thumbPath = EaseImageUtils.getThumbnailImagePath(imgBody.getLocalUrl());
                st_item.setLeftTopString(imgBody.getFileName());
                showImageView(thumbPath, file_url, item, st_item.getLeftIconIV(), imgBody);
                st_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing while the thumbnail is downloading or pending; after a
                        // failed download, a new download starts and the viewer still opens.
                        if (imgBody.thumbnailDownloadStatus() != EMFileMessageBody.EMDownloadStatus.DOWNLOADING &&
                                imgBody.thumbnailDownloadStatus() != EMFileMessageBody.EMDownloadStatus.PENDING) {
                            if (imgBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                                EMClient.getInstance().chatManager().downloadThumbnail(item);
                            }
                            Intent intent = new Intent(context, EaseShowBigImageActivity.class);
                            File f = new File(imgBody.getLocalUrl());
                            // A local full image is passed as a file uri; otherwise the viewer
                            // gets the message id and the local path.
                            if (f.exists()) {
                                intent.putExtra("uri", Uri.fromFile(f));
                            } else {
                                intent.putExtra("messageId", item.getMsgId());
                                intent.putExtra("localUrl", imgBody.getLocalUrl());
                            }
                            if (item != null && item.direct() == EMMessage.Direct.RECEIVE && !item.isAcked()) {
                                if (item.getChatType() == EMMessage.ChatType.Chat) {
                                    try {
                                        EMClient.getInstance().chatManager().ackMessageRead(item.getFrom(), item.getMsgId());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            context.startActivity(intent);
                        }
                    }
                });
            } else if (HuanxinUtil.get().checkImageTextMessage(item)) {
                // The two-argument form returns "" when the attribute is missing, so no exception
                // is thrown here.
                final String showImgTag = item.getStringAttribute("%/IMAGEFLAG/%",
                        "");
                final String url = HuanxinUtil.get().imageTextUrl(item);
                // Image-text rows show no file name, and the search never matches them.
                st_item.setLeftTopString("");
                ImageUtil.loadImage(ChatFileActivity.this, url, st_item.getLeftIconIV());
                st_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, EaseShowBigImageActivity.class);
                        intent.putExtra("httpUrl", url);
                        intent.putExtra("id", showImgTag);
                        if (item != null && item.direct() == EMMessage.Direct.RECEIVE && !item.isAcked()) {
                            if (item.getChatType() == EMMessage.ChatType.Chat) {
                                try {
                                    EMClient.getInstance().chatManager().ackMessageRead(item.getFrom(), item.getMsgId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        context.startActivity(intent);
                    }
                });
            }
        }

        private void showImageView(final String thumbnailPath, final String localFullSizePath,
                                   final EMMessage message, final ImageView imageView, final EMImageMessageBody imgBody) {
            // A cached bitmap is set right away; otherwise decoding runs in an AsyncTask.
            Bitmap bitmap = EaseImageCache.getInstance().get(thumbnailPath);
            if (bitmap != null) {
                // thumbnail image is already cached, reuse the bitmap
                imageView.setImageBitmap(bitmap);
            }
            else {
                new AsyncTask<Object, Void, Bitmap>(){

                    @Override
                    protected Bitmap doInBackground(Object... args) {
                        // Tries the derived thumbnail path, then the body's thumbnailLocalPath,
                        // then, for sent messages only, the full-size local file, each scaled to
                        // 160 by 160; a received message with no thumbnail file gets null.
                        File image = new File(thumbnailPath);
                        if (image.exists()) {
                            return EaseImageUtils.decodeScaleImage(thumbnailPath, 160, 160);
                        }else {
                            if (new File(imgBody.thumbnailLocalPath()).exists()) {
                                return EaseImageUtils.decodeScaleImage(imgBody.thumbnailLocalPath(), 160, 160);
                            }else {
                                if (message.direct() == EMMessage.Direct.SEND) {
                                    if (localFullSizePath != null && new File(localFullSizePath).exists()) {
                                        return EaseImageUtils.decodeScaleImage(localFullSizePath, 160, 160);
                                    }else {
                                        return null;
                                    }
                                }else {
                                    return null;
                                }
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap image) {
                        if (image != null) {
                            // The tag set in convert holds the row's current message id, so a
                            // bitmap for a message the row no longer shows is only cached, not
                            // set.
                            if (message.getMsgId().equals(imageView.getTag(getId("st_item")))) {
                                imageView.setImageBitmap(image);
                            }
                            // Cached under thumbnailPath even when decoded from another file, so
                            // the next bind of this message hits the cache.
                            EaseImageCache.getInstance().put(thumbnailPath, image);
                        }
                    }

                }.execute();
            }
        }

    }

    /**
     * Request code matched in onActivityResult.
     */
    final int searchflag = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == searchflag) {
            // The returned "name" is used as the query.
            String key = data.getStringExtra("name");
            search(key);
        }
    }

    private void search(String key) {
        // A null or empty key restores the full list.
        if (!TextUtils.isEmpty(key)) {
            List<EMMessage> list = new ArrayList<>();
            // Matching is a case-sensitive substring test on the file name: "Rep" matches
            // "Report.pdf", but "rep" does not.
            for (EMMessage msg : fileList) {
                if (msg.getType() == EMMessage.Type.FILE) {
                    EMNormalFileMessageBody fileMessageBody = (EMNormalFileMessageBody) msg.getBody();
                    if (fileMessageBody.getFileName().contains(key)) {
                        list.add(msg);
                    }
                } else if (msg.getType() == EMMessage.Type.IMAGE) {
                    final EMImageMessageBody imgBody = (EMImageMessageBody) msg.getBody();
                    if (imgBody.getFileName().contains(key)) {
                        list.add(msg);
                    }
                }
            }
            // setNewData gets a new list, so fileList itself stays unfiltered.
            fileAdapter.setNewData(list);
        } else {
            fileAdapter.setNewData(fileList);
        }
    }
}
