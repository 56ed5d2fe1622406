# Started by .ci/netns inside the test namespace, with its work dir as $1 (certificate from
# ../certs.sh there): the MP3tunes stand-in on 127.0.0.2, ports 80 and 443 (stubs/hosts), so that
# it does not clash with the TuneIn stand-in on 127.0.0.1.
exec python3 "$(dirname "$0")/mp3tunes.py" --bind 127.0.0.2 --port-http 80 --port-https 443 --cert "$1/stubs-cert.pem" --key "$1/stubs-key.pem"
