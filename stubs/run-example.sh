#!/usr/bin/env bash
# Starts the example host (stubs/java/standin/ExampleHost.java) for SECONDS (default 90) with run/ as
# the game directory. Where Debian's PulseAudio can be had, its null sink is the audio device that Java
# Sound plays into, and parec records what was played to run/announcements.wav. The chime, approach bell
# and departure melody are made with sox into run/config/gurigrui_pids_companion/sounds/default/.
set -euo pipefail
cd "$(dirname "$0")/.."
seconds="${1:-90}"

if ! command -v pulseaudio >/dev/null || ! command -v parec >/dev/null || ! command -v sox >/dev/null; then
	{ apt-get update && apt-get install -y pulseaudio pulseaudio-utils libasound2-plugins sox libsox-fmt-all; } >/dev/null 2>&1 \
		|| echo "PulseAudio and sox could not be installed: this run has no audio device and no sounds"
fi

sounds=run/config/gurigrui_pids_companion/sounds/default
if command -v sox >/dev/null && [ ! -f "$sounds/departure.ogg" ]; then
	mkdir -p "$sounds"
	tones=$(mktemp -d)
	note() { sox -n -r 44100 -c 1 "$tones/$1.wav" synth "$2" sine "$3" fade 0 "$2" 0.15 vol 0.5; }
	note c1 0.5 880 && note c2 0.9 698 && sox "$tones/c1.wav" "$tones/c2.wav" "$sounds/chime.ogg"
	sox -n -r 44100 -c 1 "$sounds/approach_bell.ogg" synth 0.3 square 1320 vol 0.15 pad 0 0.3
	melody=()
	for frequency in 523 659 784 1047 784 659 698 880 1047 988 784 523; do
		note "m$frequency-${#melody[@]}" 0.45 "$frequency" && melody+=("$tones/m$frequency-${#melody[@]}.wav")
	done
	sox "${melody[@]}" "$sounds/departure.ogg"
	rm -rf "$tones"
fi

recording=""
if command -v pulseaudio >/dev/null && command -v parec >/dev/null; then
	pulseaudio --check 2>/dev/null || pulseaudio -D --exit-idle-time=-1 -n \
		--load="module-null-sink sink_name=standin" --load=module-native-protocol-unix 2>/dev/null
	recording="$PWD/run/announcements.wav"
	parec -d standin.monitor --file-format=wav "$recording" &
	parec_pid=$!
	trap 'kill "$parec_pid" 2>/dev/null || true' EXIT
fi

mvn -B -q compile exec:exec -Dexample.seconds="$seconds" -Dstandin.recording="$recording"

if [ -n "$recording" ]; then
	kill "$parec_pid" 2>/dev/null || true
	wait "$parec_pid" 2>/dev/null || true
	if command -v sox >/dev/null; then
		sox "$recording" -n spectrogram -x 1800 -y 257 -o run/announcements.png
		echo "Spectrogram of the recording: run/announcements.png (play it with: play $recording)"
	fi
fi
