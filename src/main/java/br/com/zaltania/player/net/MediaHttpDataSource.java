/*
 * Media3 data source that downloads media over connections opened by EndpointPolicy. It follows
 * redirects itself and revalidates every hop. Each call to `open` sends the request with a byte
 * range and resolves redirects. It checks the response and sets `remaining`, the byte budget that
 * `read` then consumes. `close` resets all per-open state. The `started` flag keeps
 * transferStarted and transferEnded paired for transfer listeners.
 */
package br.com.zaltania.player.net;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class MediaHttpDataSource extends BaseDataSource {
    /**
     * When the response after this many followed redirects is still a redirect, open fails, so at
     * most nine requests are made.
     */
    private static final int MAX_REDIRECTS=8;
    private final EndpointPolicy policy;
    /**
     * Kept after open so getResponseHeaders can report the final hop's headers.
     */
    private HttpURLConnection connection;

    private InputStream stream;
    private Uri resolvedUri;

    /**
     * Bytes still to deliver: C.LENGTH_UNSET when unknown, 0 meaning end of input.
     */
    private long remaining;
    private boolean started;

    public MediaHttpDataSource(EndpointPolicy policy) { super(true); this.policy=policy; }

    @Override public long open(DataSpec spec) throws IOException {
        // The first URI is kept so credential headers are forwarded only while the current hop
        // stays on its origin.
        transferInitializing(spec); try { URI originalUri=URI.create(spec.uri.toString()), uri=originalUri; String method=spec.getHttpMethodString(); byte[] body=spec.httpBody; int code;
            // Accept-Encoding identity keeps offsets in raw bytes. For position 100 and length 50
            // the header is "bytes=100-149"; with an unset length it is "bytes=100-". addExact
            // throws ArithmeticException on overflow, which is reported as an invalid range.
            for(int redirect=0;;redirect++) { connection=policy.open(uri); connection.setRequestMethod(method); for(var header:spec.httpRequestHeaders.entrySet()) if(canForward(header.getKey(),originalUri,uri)) connection.setRequestProperty(header.getKey(),header.getValue()); connection.setRequestProperty("Accept-Encoding","identity"); if(spec.position!=0||spec.length!=C.LENGTH_UNSET) { String end=spec.length==C.LENGTH_UNSET?"":Long.toString(Math.addExact(spec.position,spec.length-1)); connection.setRequestProperty("Range","bytes="+spec.position+"-"+end); }
                // A body is sent only for POST, with a fixed length so no chunked encoding is
                // used.
                if(body!=null&&method.equals("POST")) { connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length); try(OutputStream output=connection.getOutputStream()) { output.write(body); } }
                // The Location is resolved against the current URI and re-checked by the policy;
                // https may not fall back to another scheme. A 303, or a 301/302 after POST, turns
                // the request into GET (HEAD stays HEAD) and drops the body. Other redirects keep
                // the body only within the same origin.
                code=connection.getResponseCode(); if(!isRedirect(code)) break; if(redirect==MAX_REDIRECTS) throw new IOException("Muitos redirecionamentos de mídia."); String location=connection.getHeaderField("Location"); if(location==null) throw new IOException("Redirecionamento de mídia sem destino."); URI next=policy.check(uri.resolve(location)); if("https".equalsIgnoreCase(uri.getScheme())&&!"https".equalsIgnoreCase(next.getScheme())) throw new IOException("Redirecionamento de mídia para conexão insegura."); if(code==303||((code==301||code==302)&&method.equals("POST"))) { method=method.equals("HEAD")?"HEAD":"GET"; body=null; } else if(body!=null&&!sameOrigin(uri,next)) throw new IOException("Redirecionamento de mídia com corpo para outra origem."); connection.disconnect(); connection=null; uri=next; }
            // resolvedUri is the final hop. HEAD opens no stream, so reads end at once.
            if(code<200||code>=300) throw new IOException("Mídia respondeu HTTP "+code+"."); resolvedUri=Uri.parse(uri.toString()); long length=connection.getContentLengthLong(); if(method.equals("HEAD")) { remaining=0; }
            else { if(code==206) verifyPartialRange(connection.getHeaderField("Content-Range"),spec.position);
                // A 200 means the Range was ignored, so the position is skipped by hand: position
                // 1000 with a 200 skips 1000 bytes, and with a 206 it skips none.
                long skipped=code==200?spec.position:0; stream=connection.getInputStream(); skipExactly(stream,skipped);
                // A requested length wins; otherwise Content-Length minus the skipped bytes
                // applies, so 5000 with 1000 skipped leaves 4000.
                if(spec.length!=C.LENGTH_UNSET) remaining=spec.length;
                else if(length<0) remaining=C.LENGTH_UNSET;
                else remaining=Math.max(0,length-skipped); }
            // Range or URI errors and every IOException close the connection before rethrowing; a
            // close failure is attached as suppressed.
            started=true; transferStarted(spec); return remaining; } catch(IllegalArgumentException|ArithmeticException invalidRange) { close(); throw new IOException("Endereço ou intervalo de mídia inválido.",invalidRange); } catch(IOException failure) { try { close(); } catch(IOException closeFailure) { failure.addSuppressed(closeFailure); } throw failure; }
    }

    @Override public int read(byte[] buffer,int offset,int length) throws IOException {
        if(length==0) return 0; if(remaining==0||stream==null) return C.RESULT_END_OF_INPUT;
        // Reads are capped at the remaining budget unless the length is unknown.
        int read=stream.read(buffer,offset,remaining<0?length:(int)Math.min(remaining,length));
        // A stream end with bytes still expected is an error; with an unknown length, -1 passes
        // through, which equals C.RESULT_END_OF_INPUT.
        if(read<0&&remaining>0) throw new EOFException("Mídia terminou antes do tamanho anunciado."); if(read>0) { if(remaining>=0) remaining-=read; bytesTransferred(read); } return read;
    }

    @Override public Uri getUri() { return resolvedUri; }
    @Override public Map<String,List<String>> getResponseHeaders() { return connection==null?Collections.emptyMap():connection.getHeaderFields(); }
    @Override public void close() throws IOException {
        // The finally block resets state even when closing the stream throws.
        try { if(stream!=null) stream.close(); } finally { stream=null; resolvedUri=null; if(connection!=null) connection.disconnect(); connection=null; if(started) { started=false; transferEnded(); } }
    }
    private static boolean isRedirect(int code) { return code==301||code==302||code==303||code==307||code==308; }
    /**
     * Hop-specific headers are never copied. Authorization, proxy-authorization and cookies go
     * only to the original origin.
     */
    private static boolean canForward(String name,URI original,URI target) { name=name.toLowerCase(Locale.ROOT); return !name.equals("host")&&!name.equals("range")&&!name.equals("connection")&&!name.equals("content-length")&&!name.equals("transfer-encoding")&&(sameOrigin(original,target)||(!name.equals("authorization")&&!name.equals("proxy-authorization")&&!name.equals("cookie"))); }
    private static boolean sameOrigin(URI first,URI second) { return first.getScheme().equalsIgnoreCase(second.getScheme())&&first.getHost().equalsIgnoreCase(second.getHost())&&port(first)==port(second); }

    private static int port(URI uri) { return uri.getPort()>=0?uri.getPort():Objects.equals(uri.getScheme().toLowerCase(Locale.ROOT),"https")?443:80; }
    private static void verifyPartialRange(String range,long start) throws IOException { if(range==null||!range.startsWith("bytes "+start+"-")) throw new IOException("O servidor retornou outro intervalo de mídia."); }
    /**
     * skip may return 0 before the end, so one byte is read to either make progress or detect a
     * premature end.
     */
    private static void skipExactly(InputStream input,long bytes) throws IOException { while(bytes>0) { long skipped=input.skip(bytes); if(skipped>0) { bytes-=skipped; continue; } if(input.read()<0) throw new EOFException("O servidor não enviou a posição de mídia solicitada."); bytes--; } }
}
