package yo.radar.foreca.web;

import h.d0;

import j.b_2;
import j.y.d_2;
import j.y.g_2;
import j.y.k_2;
import j.y.o;
import j.y.p;
import j.y.s;

import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;

public interface ForecaApi {
    /**
     * Path placeholders are filled from the same-named parameters; time is the UTC string from
     * ForecaWebClient.DATE_FORMAT.
     */
    @d_2("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @s
    b_2<d0> getTile(@o("z") int z, @o("x") int x, @o("y") int y, @o("time") String time, @o("id") int id, @g_2("Authorization") String authorization);

    @d_2("api/v1/capabilities")
    b_2<Capabilities> getCapabilities(@g_2("Authorization") String authorization);

    @k_2("authorize/token")
    b_2<AuthToken> authorize(@p("user") String user, @p("password") String password);
}
