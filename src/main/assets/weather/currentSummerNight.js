{
 "updateTime": {"value": "2014-05-10T12:00:00Z"},
 "temperature": {"value": "18"},
 "feelsLike": {"value": "18"},
 "sky": {"clouds": {"value": "clear"}, "description": {"value": "Clear"}, "precipitation": {"mode": "no"}},
 "wind": {"speed": {"value": "1"}, "direction": {"value": "180"}}
}
