-- Prosody for the XMPP jobs' tests and the start command: localhost:5222 with TLS required, vCard storage and a
-- conference component. server/start makes run/ (certificate, data, log, pid); paths are relative to this file.
certificates = "run"
pidfile = "prosody.pid" -- relative to data_path
data_path = "run/data"
log = { info = "run/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
authentication = "internal_plain"
modules_enabled = { "roster", "saslauth", "tls", "disco", "vcard", "posix", "ping" }
modules_disabled = { "s2s" }

VirtualHost "localhost"
    ssl = { certificate = "run/localhost.crt", key = "run/localhost.key" }

Component "conference.localhost" "muc"
    muc_room_locking = false
