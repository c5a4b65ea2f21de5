/*
 * Drives an image-generation screen for the current account: it loads merged history, submits a
 * job, polls its progress and saves finished outputs into the shared workspace history. The
 * in-flight job lives in task and is stored in SharedPreferences per owner, so bindOwner can
 * recover it after a restart. Network steps go through run, which does the work on flow.worker and
 * applies the result on the UI thread only while the owner and epoch are unchanged. schedulePoll
 * and resumeJob drive polling through the poll Runnable.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImageStudio {
    /**
     * Network seam for the JSON and submit calls; the constructor points it at flow.api, and the
     * default file method fails with IOException unless an implementation overrides it.
     */
    Transport transport;

    final MainActivity activity;
    final ConnectedFlow flow;
    final ImageAssets assets;
    final ImageLayers layers;
    final Handler handler=new Handler(Looper.getMainLooper());
    final ArrayList<ImageAssets.Reference> references=new ArrayList<>();
    SharedPreferences preferences;
    ImageStudioView view;
    /**
     * history is the merged list shown in the drawer; results holds only the current job's outputs
     * and is reset by send, newImage and clear.
     */
    JSONArray history=new JSONArray(),results=new JSONArray();
    /**
     * Pending job, or null when none: it carries owner, requestId, payload, startedAt and state,
     * later taskId and results, and persist writes it out after each change.
     */
    JSONObject task;

    @FunctionalInterface public interface Work{Object run()throws Exception;}
    @FunctionalInterface public interface Done{void accept(Object value)throws JSONException;}
    public interface Transport{
        default JSONObject file(String path,JSONObject fields,ImageAssets.Reference reference)throws Exception{throw new IOException("file transport unavailable");}
        JSONObject json(String path,String method,JSONObject body)throws Exception;
        JSONObject submit(JSONObject payload,List<ImageAssets.Reference> references)throws Exception;
    }

    String owner="", draft="", size="auto", quality="medium", status="", selected="", exportSource="", exportName="";
    boolean loading,loaded,closed,editing;
    /**
     * Bumped by clear(); run() compares it with the value captured at start and drops callbacks
     * from work begun before the last clear.
     */
    int epoch;
    /**
     * elapsedRealtime of the last completed refresh, used to limit quiet refreshes to one per 15
     * seconds.
     */
    long lastRefresh;

    public ImageStudio(ConnectedFlow flow){
        this.flow=flow;
        activity=flow.activity;
        assets=new ImageAssets(activity,flow.api);
        layers=new ImageLayers(this);
        preferences=activity.getSharedPreferences("image-jobs",Context.MODE_PRIVATE);
        transport=new Transport(){
            @Override public JSONObject json(String path,String method,JSONObject body)throws Exception{return flow.api.json(path,method,body);}
            @Override public JSONObject submit(JSONObject payload,List<ImageAssets.Reference> references)throws Exception{return flow.api.submitImage(payload,references);}
            @Override public JSONObject file(String path,JSONObject fields,ImageAssets.Reference reference)throws Exception{return flow.api.submitImageFile(path,fields,reference);}
        };
    }

    public boolean visible(){return !closed&&flow.visible&&flow.page.equals("image")&&!flow.returningToMap;}
    public void show(){
        bindOwner();
        if(view!=null)view.dark=activity.getSharedPreferences("image-ui",Context.MODE_PRIVATE).getBoolean("dark",true);
        render();
        // A first show does a full visible load; later shows do a throttled quiet refresh, resume
        // polling and restore layers in edit mode.
        if(!loaded)refresh(false);else{refresh(true);schedulePoll();if(editing)layers.restore();}
    }
    public void bindOwner(){
        String value=flow.api.owner;
        // Same account keeps all state; a change clears everything first so nothing from the
        // previous owner carries over.
        if(value.equals(owner))return;
        clear();
        owner=value;
        editing=activity.getSharedPreferences("image-ui",Context.MODE_PRIVATE).getBoolean("editing:"+owner,false);
        if(!owner.isEmpty())try{
            String text=preferences.getString("pending:"+owner,"");
            if(!text.isEmpty()){
                task=new JSONObject(text);
                // A stored job for another owner is dropped. One with neither a task id nor
                // results may or may not have reached the server, so it is marked unknown and
                // never resubmitted automatically.
                if(!owner.equals(task.optString("owner")))task=null;
                else if(task.optString("taskId").isEmpty()&&!task.has("results"))task.put("state","unknown");
            }
        }catch(Exception exception){status="上次任务状态无法读取，请先核对历史记录。";}
    }
    public void clear(){
        layers.clear();
        editing=false;
        epoch++;
        handler.removeCallbacks(poll);
        owner="";
        loading=loaded=false;
        history=new JSONArray();
        results=new JSONArray();
        task=null;
        exportSource="";
        selected=status=draft="";
        // Deletes the reference files on disk, not only the list entries.
        clearReferences();
        assets.clear();
        if(view!=null){view.dismissPreview();view.cancelMotion();Arrays.fill(view.pageScroll,0);view.resetScroll=true;view.setVisibility(View.GONE);}
    }
    /**
     * closed makes run() refuse new work and drop any callbacks still in flight.
     */
    public void close(){closed=true;clear();assets.close();}
    public void pause(){handler.removeCallbacks(poll);if(view!=null){view.cancelMotion();view.dismissPreview();}}

    public void render(){
        if(!visible())return;
        if(view==null){view=new ImageStudioView(this);flow.host.addView(view,new FrameLayout.LayoutParams(-1,-1));}
        flow.scroll.setVisibility(View.GONE);
        if(flow.contentView!=null)flow.contentView.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        view.render();
    }
    public void status(String value){status=value;if(view!=null&&visible())view.setStatus(value);}
    /**
     * newImage, reference picking and attachment handling require that nothing is loading and no
     * job is pending.
     */
    public boolean editable(){return !loading&&task==null;}
    public void persist(){
        if(owner.isEmpty())return;
        SharedPreferences.Editor editor=preferences.edit();
        // A null task removes the key so a finished or dropped job is not restored later; apply
        // writes asynchronously.
        if(task==null)editor.remove("pending:"+owner);else editor.putString("pending:"+owner,task.toString());
        editor.apply();
    }
    public void refresh(boolean quiet){
        if(loading||owner.isEmpty())return;
        // Quiet refreshes are skipped within 15000 ms of the last one, say 9 s after it, and while
        // the keyboard is up or a motion is running, so a background reload does not disturb
        // typing or gestures.
        if(quiet&&(SystemClock.elapsedRealtime()-lastRefresh<15000||(view!=null&&(view.imeVisible||view.motionInProgress()))))return;
        run(quiet?"":"正在读取图片记录…",()->{
            // Workspace state is required: its failure propagates to run and aborts the whole
            // refresh.
            ImageHistory current=ImageHistory.parse(transport.json("/api/apps/image-studio/workspace-state","GET",null),owner);
            JSONArray generated=new JSONArray();boolean generatedLoaded=false,complete=false;
            try{generated=transport.json("/api/apps/image-studio/generation-history","GET",null).getJSONArray("items");generatedLoaded=true;}
            catch(Exception exception){
                // A 401 is rethrown so run() signs the account out; any other failure of this
                // optional source is ignored and leaves generated empty.
                if(exception instanceof ApiClient.Failure&&((ApiClient.Failure)exception).status==401)throw exception;
            }
            JSONArray account=new JSONArray();
            // complete is set only here, so it is true only when both optional sources loaded.
            try{account=ImageHistory.accountRecords(transport.json("/api/aoe/assets/generated-history","GET",null).getJSONArray("items"));complete=generatedLoaded;}
            catch(Exception exception){if(exception instanceof ApiClient.Failure&&((ApiClient.Failure)exception).status==401)throw exception;}
            // Merges workspace items with account records, then with generated history, each merge
            // capped at 1000 entries.
            return new Object[]{ImageHistory.merge(ImageHistory.merge(current.items,account,1000),generated,1000),complete};
        },value->{
            Object[] result=(Object[])value;
            history=(JSONArray)result[0];
            loaded=true;
            lastRefresh=SystemClock.elapsedRealtime();
            // While a job is pending its status text is kept; otherwise an incomplete load shows a
            // partial-history notice.
            if(task==null)status=((Boolean)result[1]).booleanValue()?"":"已读取近期记录，较早的历史暂未同步。";
            // A quiet refresh skips a full render and only repopulates an open drawer, keeping the
            // current search text.
            if(!quiet)render();else if(view!=null&&view.drawerOpen)view.populateHistory(view.search!=null?view.search.getText().toString():"");
            schedulePoll();
            if(editing)layers.restore();
        });
    }
    public void send(){
        // The draft is taken from the view before any early return, so typed text survives even
        // when sending is refused.
        if(view!=null)view.rememberDraft();
        if(loading)return;
        // A pending job is never resubmitted; send queries it instead. Before history has loaded,
        // send only starts the load and the user has to send again.
        if(task!=null){resumeJob(true);return;}
        if(!loaded){refresh(false);return;}
        if(draft.trim().isEmpty()){status("请先描述想生成的图片。");return;}
        flow.hideKeyboard();
        try{
            JSONObject payload=payload();
            // The random requestId later seeds the output ids built in accept.
            JSONObject job=task=new JSONObject().put("owner",owner).put("requestId",UUID.randomUUID().toString())
                .put("payload",payload).put("startedAt",System.currentTimeMillis()).put("state","submitting");
            // Copied so references added or cleared during the upload do not change what is sent.
            List<ImageAssets.Reference> submitReferences=new ArrayList<>(references);
            results=new JSONArray();selected="";render();
            run("正在提交图片任务…",()->{
                // The job is committed synchronously before submitting, so if the process dies
                // during the upload it is restored as unknown; if the commit fails nothing is
                // sent.
                if(!preferences.edit().putString("pending:"+owner,job.toString()).commit())throw new IOException("cannot retain image job");
                // Submit errors are returned, not thrown, so the callback can tell a definite
                // rejection from an unknown outcome.
                try{return transport.submit(payload,submitReferences);}catch(Exception exception){return exception;}
            },value->{
                if(value instanceof Exception){
                    Exception exception=(Exception)value;
                    String message;
                    // A 4xx other than 408 means the server refused the job, so it is dropped; a
                    // 408, a 5xx or a network error may hide an accepted job, so it is kept as
                    // unknown and not retried.
                    if(exception instanceof ApiClient.Failure&&((ApiClient.Failure)exception).status>=400&&((ApiClient.Failure)exception).status<500&&((ApiClient.Failure)exception).status!=408){
                        task=null;persist();message=ApiClient.friendly(exception);
                    }else{task.put("state","unknown");persist();message="提交结果尚未确认，请核对历史图片；本次未自动重新提交。";}
                    status(message);render();return;
                }
                accept((JSONObject)value);
            });
        }catch(Exception exception){status("图片参数无法读取，请重新选择后再试。");}
    }
    public JSONObject payload()throws JSONException{
        // The model and mode label depend only on whether references exist: none gives
        // text-to-image, one or more gives the edit model.
        return new JSONObject().put("model",references.isEmpty()?"openai/gpt-image-2/text-to-image":"openai/gpt-image-2/edit")
            .put("mode",references.isEmpty()?"文生图":"参考图编辑").put("prompt",draft.trim())
            .put("size",size).put("quality",quality).put("output_format","jpeg").put("async",true);
    }
    public void accept(JSONObject value)throws JSONException{
        String state=ImageHistory.status(value);
        // On failure the prompt is put back into an empty draft so it can be edited and sent
        // again, and the job is discarded.
        if(ImageHistory.failed(state)){
            JSONObject payload=task.optJSONObject("payload");
            if(draft.isEmpty()&&payload!=null)draft=payload.optString("prompt");
            task=null;persist();
            status="图片生成未完成，可调整描述后再次提交。";render();
            return;
        }
        List<?> outputs=ImageHistory.outputs(value);
        // No outputs yet: keep the first task id seen, mark the job pending and poll again.
        if(outputs.isEmpty()){
            if(task.optString("taskId").isEmpty())task.put("taskId",ImageHistory.taskId(value));
            task.put("state","pending");persist();
            status(state.equals("QUEUED")||state.equals("PENDING")?"任务排队中…":"正在生成图片…");
            if(view!=null)view.updateActions();
            schedulePoll();
            return;
        }
        JSONObject payload=task.getJSONObject("payload");
        JSONArray generated=new JSONArray();
        String createdAt=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",Locale.ROOT).format(new Date());
        // Each output gets an id from requestId and its zero-based index and a filename with a
        // one-based number; two outputs for request r give ids android_r_0 and android_r_1 and
        // filenames ending -1.jpg and -2.jpg.
        for(int index=0;index<outputs.size();index++)
            generated.put(new JSONObject().put("id","android_"+task.getString("requestId")+"_"+index)
                .put("src",outputs.get(index)).put("filename","AOE-Image-"+System.currentTimeMillis()+"-"+(index+1)+".jpg")
                .put("prompt",payload.getString("prompt")).put("createdAt",createdAt)
                .put("size",payload.getString("size")).put("quality",payload.getString("quality"))
                .put("format","jpeg"));
        // Results are persisted with the job before saving, so if the save fails or the app stops
        // they are kept and saveResults can run again.
        results=generated;task.put("results",generated).put("state","saving");persist();
        status="图片已生成，正在同步记录…";
        draft="";
        render();
        saveResults();
    }
    public void resumeJob(boolean force){
        handler.removeCallbacks(poll);
        // Forced calls come from the user and ignore visibility; poll-driven calls stop when the
        // screen is hidden or the app is in the background.
        if(task==null||loading||(!force&&(!visible()||!flow.foreground)))return;
        if(task.has("results")){saveResults();return;}
        String id=task.optString("taskId");
        if(id.isEmpty()){
            // Without a task id the job cannot be queried: a poll only refreshes the status, while
            // a user press asks them to check results or history before the job can be discarded.
            if(!force){schedulePoll();return;}
            boolean layered=task.optJSONObject("payload")!=null&&task.optJSONObject("payload").has("workflow");
            new AlertDialog.Builder(activity).setTitle(layered?"核对上次分层":"核对上次提交")
                .setMessage(layered?"分层请求可能已被接受。先查看已返回的结果；仍未取得结果时，再次分层可能再次扣费。确认后才会允许重新提交。"
                    :"没有收到任务号，上次请求可能已被服务器接受。先查看历史图片，确认后再开始新生成。")
                .setNegativeButton(layered?"查看结果":"查看历史",(dialog,which)->{
                    if(layered){layers.restored=false;layers.restore();}
                    else{if(view!=null)view.setDrawerOpen(true,true);refresh(false);}
                })
                .setPositiveButton(layered?"已核对，允许重新分层":"已核对，开始新生成",(d,w)->{task=null;persist();status="";render();})
                .show();
            return;
        }
        run(force?"正在查询图片进度…":"",()->{
            try{return transport.json("/api/aoe/image/"+id,"GET",null);}catch(Exception exception){return exception;}
        },value->{
            if(value instanceof Exception){
                Exception exception=(Exception)value;
                // The error arrives as a value and bypasses run()'s own 401 handling, so sign-out
                // is done here.
                if(exception instanceof ApiClient.Failure&&((ApiClient.Failure)exception).status==401){flow.clearAccount();flow.showAccount();return;}
                // Other errors keep the task id and retry on the next poll.
                status("进度暂未更新，任务号已保留；稍后继续查询。");schedulePoll();return;
            }
            accept((JSONObject)value);
        });
    }
    public void saveResults(){
        if(task==null||!task.has("results")||loading)return;
        // Job and owner are captured on the UI thread so the background loop uses the values from
        // the time of the call.
        JSONObject current=task;
        String workspaceOwner=owner;
        run("正在保存图片记录…",()->{
            // Optimistic save: read the current revision, merge, and PUT with that revision; a 409
            // revision conflict retries with fresh data up to three attempts, while other errors
            // or a conflict on the third try are rethrown.
            for(int attempt=0;attempt<3;attempt++){
                ImageHistory history=ImageHistory.parse(transport.json("/api/apps/image-studio/workspace-state","GET",null),workspaceOwner);
                // The job's results come first in the merge and the saved list is capped at 60
                // entries.
                JSONArray merged=ImageHistory.merge(current.getJSONArray("results"),history.items,60);
                // Checked after the read and before the write, so an account switch aborts instead
                // of writing into another owner's workspace.
                if(!workspaceOwner.equals(flow.api.owner))throw new IOException("account changed");
                try{
                    transport.json("/api/apps/image-studio/workspace-state/image-history","PUT",new JSONObject()
                        .put("revision",history.revision).put("value",merged.toString()));
                    return merged;
                }catch(ApiClient.Failure failure){
                    if(failure.status!=409||!failure.code.equals("workspace_revision_conflict")||attempt==2)throw failure;
                }
            }
            throw new IOException("image save conflict");
        },value->{
            // The saved list is merged into local history, capped at 1000, then the job and its
            // reference files are released.
            history=ImageHistory.merge((JSONArray)value,history,1000);
            loaded=true;task=null;persist();clearReferences();
            status="图片已保存，可在历史生成中查看。";render();
        });
    }
    final Runnable poll=()->resumeJob(false);
    public void schedulePoll(){
        handler.removeCallbacks(poll);
        // Polling runs only for a visible, foreground screen with a pending job and no load in
        // progress.
        if(task==null||loading||!visible()||!flow.foreground)return;
        // Results awaiting save are not saved automatically here; the status asks the user to save
        // them.
        if(task.has("results")){status("图片已生成，点击保存记录完成跨端同步。");return;}
        if(task.optString("taskId").isEmpty()){
            status(task.optJSONObject("payload")!=null&&task.optJSONObject("payload").has("workflow")?"上次分层提交结果尚未确认；不会自动重复请求。"
                :"上次提交结果尚未确认，请先核对历史图片；不会自动重新生成。");
            if(view!=null)view.updateActions();
            return;
        }
        long elapsed=System.currentTimeMillis()-task.optLong("startedAt");
        // Polling stops 600000 ms, ten minutes, after startedAt; a job started 9 min 58 s ago gets
        // one more poll, and the next schedule finds the limit passed. Otherwise it polls every 3
        // s.
        if(elapsed>=600000L){status("仍未取得最终结果，可继续查询进度。无需重新生成。");if(view!=null)view.updateActions();return;}
        handler.postDelayed(poll,3000L);
    }

    public void run(String message,Work work,Done done){
        // Only one task runs at a time; calls while loading, closed or without an owner are
        // ignored and their done never runs.
        if(loading||closed||owner.isEmpty())return;
        loading=true;
        if(!message.isEmpty())status(message);
        if(view!=null)view.updateActions();
        int token=epoch;
        String expected=owner;
        flow.worker.execute(()->{
            Object value=null;Exception error=null;
            try{
                // The owner is rechecked on the worker so work never runs for an account that
                // changed after the call.
                if(!expected.equals(flow.api.owner))throw new IOException("account changed");
                value=work.run();
            }catch(Exception exception){error=exception;}
            Object result=value;Exception failure=error;
            activity.runOnUiThread(()->{
                // Results from before a clear() or after close are dropped; clear() has already
                // reset loading.
                if(closed||token!=epoch)return;
                // If the account changed meanwhile, the result is discarded, the account is
                // cleared and, when the flow is visible, the account screen is shown.
                if(!expected.equals(flow.api.owner)){flow.clearAccount();if(flow.visible)flow.showAccount();return;}
                loading=false;
                if(failure!=null){
                    if(failure instanceof ApiClient.Failure&&((ApiClient.Failure)failure).status==401){
                        flow.clearAccount();
                        if(flow.visible)flow.showAccount();
                        return;
                    }
                    status(ApiClient.friendly(failure));
                }else try{done.accept(result);}catch(Exception exception){status("返回的图片数据无法读取，请刷新历史记录后重试。");}
                if(view!=null)view.updateActions();
            });
        });
    }

    public void select(JSONObject value){if(view!=null){view.rememberDraft();view.showPreview(value);}}

    public void export(JSONObject item){
        if(loading){status("正在处理图片，请稍后保存原图。");return;}
        exportSource=item.optString("src");
        // Characters other than letters, digits, underscore, dot and dash become underscores, so
        // my photo(1).jpg becomes my_photo_1_.jpg.
        exportName=item.optString("filename","AOE-Image.jpg").replaceAll("[^A-Za-z0-9_.-]","_");
        Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,exportName);
        activity.startActivityForResult(intent,2106);
    }
    public void exportResult(Intent intent){
        // Only a content URI is written, and only when an export was requested; the source is
        // cleared before the run so a repeated result cannot write twice.
        if(intent==null||intent.getData()==null||!"content".equals(intent.getData().getScheme())||exportSource.isEmpty())return;
        String source=exportSource;Uri destination=intent.getData();exportSource="";
        run("正在保存原图…",()->exportTo(source,destination),value->status("原图已保存到你选择的位置。"));
    }
    private Object exportTo(String source,Uri destination)throws IOException{
        byte[] body=assets.reader.read(source);
        // Mode w opens the document for writing; a null stream from the resolver becomes an
        // IOException.
        try(OutputStream stream=activity.getContentResolver().openOutputStream(destination,"w")){
            if(stream==null)throw new IOException("destination unavailable");
            stream.write(body);
        }
        return null;
    }

    public void newImage(){
        if(!editable()){status("当前任务尚未完成，请先查询进度或保存结果。");return;}
        if(view!=null)view.rememberDraft();
        results=new JSONArray();selected="";draft="";clearReferences();status="";
        if(view!=null)view.resetScroll=true;
        render();
        if(view!=null)view.animateMessages();
    }
    /**
     * Deletes each reference's local file before emptying the list.
     */
    public void clearReferences(){for(ImageAssets.Reference reference:references)reference.file.delete();references.clear();}
    public void pickReferences(){
        if(!editable())return;
        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"})
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        activity.startActivityForResult(intent,2105);
    }
    public void attachmentResult(Intent intent){
        if(intent==null||!editable())return;
        ArrayList<Uri> uris=new ArrayList<>();
        // Takes at most 11 picks, one over the 10-image cap, so an oversized pick still yields a
        // skipped item and the limit notice; with none attached and 15 picked, 10 are accepted,
        // the 11th is skipped and the rest ignored.
        if(intent.getClipData()!=null)for(int index=0;index<Math.min(11,intent.getClipData().getItemCount());index++)uris.add(intent.getClipData().getItemAt(index).getUri());
        else if(intent.getData()!=null)uris.add(intent.getData());
        if(uris.isEmpty())return;
        final int existing=references.size();
        // The existing count and bytes are read on the UI thread before the background loop checks
        // each new file against them.
        final long total=references.stream().mapToLong(ImageStudio::referenceBytes).sum();
        run("正在读取参考图片…",()->{
            long bytes=total;
            java.util.ArrayList<ImageAssets.Reference> accepted=new java.util.ArrayList<>();
            int skipped=0;
            for(Uri uri:uris)try{
                // Every failure here, whether the count cap, the size cap or a read error from
                // assets.reference, counts as skipped and the loop goes on.
                if(accepted.size()+existing>=10)throw new IOException("count limit");
                ImageAssets.Reference reference=assets.reference(uri);
                // MAX_TOTAL (30 MB) is the combined size limit. A file that would exceed it is
                // deleted and skipped, and later smaller files may still fit.
                if(bytes+reference.bytes>ImageAssets.MAX_TOTAL){
                    reference.file.delete();
                    throw new IOException("total limit");
                }
                accepted.add(reference);
                bytes+=reference.bytes;
            }catch(Exception exception){
                skipped++;
            }
            return new Object[]{accepted,skipped};
        },value->{
            Object[] result=(Object[])value;
            java.util.ArrayList<ImageAssets.Reference> accepted=(java.util.ArrayList<ImageAssets.Reference>)result[0];
            int skipped=((Integer)result[1]).intValue();
            references.addAll(accepted);
            status=skipped>0?"部分图片未添加：最多 10 张，单张 8 MB、合计 30 MB，支持 JPG、PNG、WEBP。"
                :"已添加参考图片，发送后将按参考图生成。";
            render();
        });
    }
    private static long referenceBytes(ImageAssets.Reference reference){return reference.bytes;}

    public void switchMode(boolean value){
        if(editing==value)return;
        if(view!=null)view.rememberDraft();
        boolean previous=editing;
        editing=value;
        // The mode is stored per owner and read back by bindOwner.
        activity.getSharedPreferences("image-ui",Context.MODE_PRIVATE).edit().putBoolean("editing:"+owner,editing).apply();
        // A visible view switches pages from the previous mode; otherwise a plain render is done.
        if(view!=null&&visible())view.switchPage(previous);else render();
        if(editing)layers.restore();
    }
    /**
     * While a job is pending, tick keeps polling alive; otherwise it does a throttled quiet
     * refresh.
     */
    public void tick(){if(!visible())return;if(task!=null)schedulePoll();else refresh(true);}
}
