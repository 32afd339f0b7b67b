package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine. The Flutter tool writes this class in a full build.
 */
@Keep
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new nu.melreren.braintreepayments.BraintreepaymentsPlugin());
    flutterEngine.getPlugins().add(new nu.melreren.swish.swishpayments.SwishpaymentsPlugin());
  }
}
