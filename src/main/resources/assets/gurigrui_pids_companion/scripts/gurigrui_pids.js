// GURIGRUI Japanese departure board: the board's next departures (time, destination, delay)
// and the nearest cancelled departure that GURIGRUI_PIDS_MOD reports for this board.
var ROWS = 4;

function create(ctx, state, pids) {
    var pos = pids.blockPos();
    state.boardKey = "pids-pos:" + pos.x() + "," + pos.y() + "," + pos.z();
}

function render(ctx, state, pids) {
    var rowHeight = pids.height / (ROWS + 2);
    Text.create("header").text("発車案内").pos(2, 1).scale(0.8).color(0xFFAA00).leftAlign().draw(ctx);
    Text.create("clock").text(clock(GURIGRUI_PIDS_MOD.currentMillis())).pos(pids.width - 2, 1).scale(0.8).color(0xFFFFFF).rightAlign().draw(ctx);

    for (var row = 0; row < ROWS; row++) {
        var arrival = pids.arrivals().get(row);
        if (arrival == null || pids.isRowHidden(row)) continue;
        var y = rowHeight * (row + 1);
        Text.create("time").text(clock(arrival.departureTime())).pos(2, y).size(30, rowHeight).color(0xFFFFFF).leftAlign().draw(ctx);
        Text.create("destination").text(localized(arrival.destination()) + "行").pos(34, y).size(pids.width - 70, rowHeight).color(0xFFFFFF).leftAlign().draw(ctx);
        var delayMinutes = Math.round(arrival.deviation() / 60000);
        if (delayMinutes > 0) {
            Text.create("delay").text("約" + delayMinutes + "分遅れ").pos(pids.width - 2, y).scale(0.8).color(0xFF5555).rightAlign().draw(ctx);
        }
    }

    var cancellation = GURIGRUI_PIDS_MOD.nearestCancellationForBoardJson(state.boardKey);
    if (cancellation != "") {
        var notice = JSON.parse(cancellation);
        Text.create("cancellation").text("運休 " + clock(notice.scheduledDeparture) + " " + localized(notice.destination) + "行")
            .pos(pids.width / 2, rowHeight * (ROWS + 1)).scale(0.8).color(0xFF5555).centerAlign().draw(ctx);
    }
}

function dispose(ctx, state, pids) {
}

function clock(millis) {
    var date = new Date(Number(millis));
    return date.getHours() + ":" + (date.getMinutes() < 10 ? "0" : "") + date.getMinutes();
}

// MTR names carry their translations after "|"; the board shows the first one.
function localized(name) {
    return String(name).split("|")[0];
}
