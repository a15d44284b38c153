package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page for video that cannot be played here. It offers to hand the file to an external player.
 */
public final class VideoUnsupportedFragment extends MediaFragment {

    private HttpServer server;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_media_video_unsupported, container, false);
        view.findViewById(R.id.open_player_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                AbstractFile source = mediaItem.resolveSource(getContext());
                Uri uri;

                // A plain file is passed by its own URI. A document is served through a local
                // HttpServer, and the player gets the server URI.
                if (source.isFileBacked())
                    uri = source.getUri();
                else {
                    // Serve the file over a local server so an external player can open it
                    Analytics.getInstance().trackFeatureUsage("MEDIA_BROWSER_SERVER");
                    // A server from an earlier tap whose result has not come back is stopped first.
                    if (server != null)
                        server.stop();
                    server = new HttpServer();
                    server.setResponder(source);

                    server.start();
                    uri = server.getServerUri();
                }

                intent.setDataAndType(uri, source.getMimeType());
                // Request code 10 is matched in onActivityResult, which stops the server once the
                // chooser returns.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.action_select_player)), 10);
                Analytics.getInstance().trackFeatureUsage("MEDIA_PLAYER_VIDEO_UNSUPPORTED");
            }
        });

        return view;
    }

    @Override
    protected final String getDescription() {
        return getString(R.string.description_video_unsupported);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // server stays null when no file was served.
        if (requestCode == 10 && server != null)
            server.stop();
    }

    @Override
    public final void onDestroy() {
        // A page that goes before the chooser's result stops its server here.
        if (server != null)
            server.stop();

        super.onDestroy();
    }

    @Override
    protected final View getTouchTarget() {
        return getView();
    }}
