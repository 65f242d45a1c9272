/*
 * Adapts PostData to OkHttp's RequestBody, so POST and PUT requests stream their payload. Length,
 * media type and bytes all come from the wrapped PostData when OkHttp sends the request.
 */
package com.selvozo.connection;

import java.io.IOException;

import com.selvozo.common.postdata.PostData;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class RequestBodyAdapter extends RequestBody{
    private final PostData content;

    protected RequestBodyAdapter(PostData postData){
        content = postData;
    }

    @Override
    public final long contentLength() throws IOException{
        return content.getContentLength();
    }

    @Override
    public final MediaType contentType(){
        // MediaType.parse returns null for a type it cannot parse.
        return MediaType.parse(content.getContentType());
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException{
        content.writeTo(sink.outputStream());
    }
}
