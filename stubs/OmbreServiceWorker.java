/*
 * Remplaçant (stub) de la part de l'appareil : le ServiceWorkerController du moteur web, que
 * Robolectric ne fournit pas (getInstance y lève UnsupportedOperationException). Cette ombre rend
 * un contrôleur unique qui garde le client des service workers que JeuActivity lui confie ; elle
 * est déclarée dans src/test/resources/robolectric.properties.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class OmbreServiceWorker {

    private static ServiceWorkerController controleur;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (controleur == null) {
            controleur = new ServiceWorkerController() {
                private ServiceWorkerClient client;

                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    this.client = client;
                }
            };
        }
        return controleur;
    }

    @Resetter
    public static synchronized void reinitialiser() {
        controleur = null;
    }
}
